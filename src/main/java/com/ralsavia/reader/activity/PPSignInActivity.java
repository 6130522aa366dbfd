/*
 * Signs the user in with Google+ through a bound social service, then lists the user's apps and
 * returns the chosen app's Firebase URL, project id, bundle id and auth token as the activity
 * result. Binding in onCreate leads to onServiceConnected, which starts sign-in. On success the
 * activity shows the profile and starts the app-list loader, whose result either fills the list or
 * opens an error dialog. A floating header follows the list scroll: global-layout listeners
 * measure the header and its bottom part once, and each scroll recomputes the offset from cached
 * item heights to set the header's top margin.
 */
package com.ralsavia.reader.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.ApplicationState;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.ReaderContext;
import com.ralsavia.reader.activity.adapter.AppListAdapter;
import com.ralsavia.reader.loader.AppListLoader;
import com.ralsavia.reader.loader.LoaderResult;
import com.ralsavia.reader.model.apps.AppList;
import com.ralsavia.reader.model.apps.AppListItem;
import com.ralsavia.reader.service.SocialService;
import com.ralsavia.reader.service.SocialServiceBinder;
import com.ralsavia.reader.social.GplusSignInProvider;
import com.ralsavia.reader.social.SignInCallback;
import com.ralsavia.reader.social.SignOutCallback;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.loader.ContentLoadCallback;
import com.ralsavia.reader.util.loader.ImageLoader;
import com.ralsavia.reader.view.roundedimageview.RoundedImageView;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PPSignInActivity extends FragmentActivity implements ServiceConnection,
        LoaderManager.LoaderCallbacks<LoaderResult<AppList>>, View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        SignInCallback, SignOutCallback {
    /**
     * Shared key for the auth token, used both in ApplicationState and as the result extra read by
     * the caller.
     */
    public static String authTokenKey = "authToken";
    private TextView statusText;
    private SignInButton signInButton;
    private View signOutButton;
    private View progressView;
    private ListView appList;
    /**
     * Set only in onServiceConnected, so it is null until the service binds; onStart and onStop
     * check for that.
     */
    private GplusSignInProvider gplusProvider;
    /**
     * Non-null while an error dialog is open; showResult ignores loader results until the dialog's
     * button clears it.
     */
    private AlertDialog errorDialog;
    /**
     * List scroll offset measured at the list's first layout, used as the zero point in
     * updateHeaderPosition.
     */
    private int headerScrollOffset;
    /**
     * Maps a list position to its child height, filled as positions become first visible;
     * computeScrollOffset sums these heights to estimate the scroll distance.
     */
    private Hashtable<Integer, Integer> itemHeights;
    private int bottomHeight;
    private boolean bottomMeasured = false;
    private boolean headerMeasured = false;
    /**
     * Header height minus its bottom part: the farthest the floating header moves up, so the
     * bottom part stays visible.
     */
    private int scrollOffsetTarget;
    private LinearLayout floatingHeader;
    private RoundedImageView profileImage;
    /**
     * Once true, the header layout listener removes itself the next time it is called.
     */
    private boolean headerFullyScrolled;
    private View headerView;
    private RelativeLayout appListLayout;
    private FrameLayout logoContainer;
    private View signInLayout;
    /**
     * Extra header height on phones and zero elsewhere; it is applied to the sign-in views in
     * onCreate and to the profile views on the first login, then reset.
     */
    private float headerOffset = 0.0f;
    private ReaderContext readerContext;
    private String authToken;
    private View noContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_in_activity);
        readerContext = ReaderApp.getReaderContext();
        Intent intent = new Intent(this, SocialService.class);
        // The connection callback arrives later, and sign-in starts from there, not here.
        bindService(intent, this, Context.BIND_AUTO_CREATE);

        // Must run before the shift calls at the end of onCreate, which read headerOffset.
        adjustHeaderForPhone();

        floatingHeader = findViewById(R.id.floating_header_layout);
        statusText = findViewById(R.id.sign_in_status);
        signInButton = findViewById(R.id.sign_in_button);
        signInLayout = findViewById(R.id.sign_in_layout);
        signOutButton = findViewById(R.id.sign_out_button);
        progressView = findViewById(R.id.sign_in_progress);
        appList = findViewById(R.id.app_selection_list);
        appListLayout = findViewById(R.id.app_selection_list_layout);
        logoContainer = findViewById(R.id.sign_in_ui_logo_container);
        noContentView = findViewById(R.id.app_selection_no_content);

        // Records the offset once, at the first layout; the listener stays attached but does
        // nothing afterwards.
        appList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!headerMeasured) {
                            headerScrollOffset = computeScrollOffset();
                            headerMeasured = true;
                        }
                    }
                });

        headerView = inflateHeader();

        // The header is added before any adapter is set and is not selectable, so it takes list
        // position 0 and item clicks never report it.
        appList.addHeaderView(headerView, null, false);
        appList.setOnScrollListener(PPSignInActivity.this);

        itemHeights = new Hashtable<Integer, Integer>();

        setupBottomMeasure();

        setupHeaderScrollListener();

        profileImage = findViewById(R.id.app_list_header_user_profile_image);

        signInButton.setOnClickListener(this);
        // Enlarges the placeholder and title by the phone offset and pushes the progress view down
        // by the same amount, so they line up with the taller header.
        shiftHeight(headerOffset, R.id.sign_in_ui_placeholder);
        shiftHeight(headerOffset, R.id.sign_in_ui_login_title);
        shiftTopMargin(headerOffset, R.id.sign_in_progress);
    }

    private void adjustHeaderForPhone() {
        if (StringUtils.getDeviceType(this) == ReaderApp.AppSettings.DISPLAY_PHONE) {

            // Gives a 16:9 header height from the screen width; for example, a 1080 px wide phone
            // gives 607.5 px, and with a 400 px header dimension the offset is 207.5.
            float height = getResources().getDisplayMetrics().widthPixels
                    / 16.0f * 9.0f;
            float headerHeight = getResources().getDimension(R.dimen.appwiewer_login_header);
            headerOffset = height - headerHeight;
        }
    }

    private void shiftTopMargin(float value, int viewId) {
        View v = findViewById(viewId);
        // The cast requires the view's parent to give it FrameLayout parameters; the fractional
        // part of the new margin is truncated.
        android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) v
                .getLayoutParams();

        // noinspection ResourceType
        params.topMargin = (int) (params.topMargin + value);
        v.setLayoutParams(params);
    }

    private void shiftHeight(float value, int viewId) {
        View placeHolder = findViewById(viewId);
        ViewGroup.LayoutParams params = placeHolder.getLayoutParams();
        // Adds the offset to the layout height; with a height of 200 and an offset of 207.5, the
        // result is 407 after truncation.
        params.height = (int) (params.height + value);
        placeHolder.setLayoutParams(params);
    }

    private void setupHeaderScrollListener() {
        final View header = findViewById(R.id.floating_header_layout);

        header.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Re-places the header on each layout until updateHeaderPosition marks it
                        // fully scrolled, then detaches.
                        if (!headerFullyScrolled) {
                            updateHeaderPosition();
                        } else {
                            header.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        ReaderApp.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ReaderApp.onActivityPaused(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the service connection bound in onCreate before the base class tears down.
        unbindService(this);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-registers for callbacks after a stop; if the service is not yet connected the
        // provider is null, and onServiceConnected registers instead.
        if (gplusProvider != null) {
            gplusProvider.addCallback(this);
        }

    }

    @Override
    public void onStop() {
        // Paired with onStart, so the callback stays registered only while the activity is
        // started.
        if (gplusProvider != null) {
            gplusProvider.removeCallback(this);
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sign_in_button) {
            statusText.setText("Loading\u2026");
            gplusProvider.signIn(this, this);
        } else if (id == R.id.sign_out_button) {
            // Clears a logo shown in the fixed container before signing out; a logo added as a
            // list footer is not removed here.
            logoContainer.removeAllViews();
            gplusProvider.signOut(this, this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the provider, whatever its request code.
        gplusProvider.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        SocialServiceBinder binder = (SocialServiceBinder) service;
        // The provider is looked up under the key "gplus". Registering and calling signIn at once
        // starts sign-in as soon as the service binds.
        gplusProvider = binder.getProviders().getProvider("gplus");
        gplusProvider.addCallback(this);
        gplusProvider.signIn(this, this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onSignInSuccess(JSONObject res) {
        // These defaults stand in for absent fields. getString throws on a missing profileImageUrl
        // and leaves it empty; because it is read last, the other fields are already set.
        String userName = "Unknown";
        String authToken = "";
        String profileImageUrl = "";

        // A missing field keeps its default.
        try {
            userName = res.optString("name", userName);
            authToken = res.optString("authToken", authToken);
            profileImageUrl = res.getString("profileImageUrl");

        } catch (JSONException e) {
        }

        statusText.setText(userName);

        // Switches to the loading view before the app list is requested below.
        showState(SignInState.LOGGED_IN);
        // An empty token leaves both the field and the stored state unchanged.
        if (!TextUtils.isEmpty(authToken)) {
            this.authToken = authToken;
            ApplicationState.getInstance().putState(authTokenKey, authToken);
        }

        ImageLoader.getInstance().load(profileImageUrl,
                new ContentLoadCallback() {

                    @Override
                    public void onContentLoaded(String url,
                                                Bitmap contentBitmap) {
                        profileImage.setImageBitmap(contentBitmap);
                    }
                });

        // initLoader reuses loader 1 if it already exists, so forceLoad is what makes each sign-in
        // fetch the list again; results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(1, null, this).forceLoad();

    }

    @Override
    public void onLoadFinished(Loader<LoaderResult<AppList>> loader, LoaderResult<AppList> result) {
        showResult(loader, result);
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult<AppList>> loader) {
    }

    /**
     * Sets the visibility of the sign-in, progress, list and empty views for each state; any state
     * other than LOGGED_IN and DATA_DOWNLOADED counts as signed out.
     */
    private void showState(SignInState state) {
        switch (state) {
            case LOGGED_IN:
                signOutButton.setOnClickListener(this);
                appListLayout.setVisibility(View.INVISIBLE);
                signInLayout.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
                noContentView.setVisibility(View.GONE);

                // The offset is applied here once and then zeroed, so a later LOGGED_IN does not
                // grow these views again.
                shiftHeight(headerOffset, R.id.app_list_header_user_profile_image_container);
                shiftTopMargin(headerOffset, R.id.app_selection_no_content);
                headerOffset = 0.0f;
                break;

            case DATA_DOWNLOADED:
                appListLayout.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                noContentView.setVisibility(View.GONE);
                break;

            default:
                signInLayout.setVisibility(View.VISIBLE);
                signInButton.setEnabled(true);
                statusText.setText("Signed out.");
                progressView.setVisibility(View.INVISIBLE);
                // Dropping the adapter clears a list left from an earlier sign-in.
                appList.setAdapter(null);
                appListLayout.setVisibility(View.INVISIBLE);
                noContentView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onSignInFailure(JSONObject result) {

        showState(SignInState.LOGGED_OUT);

    }

    @Override
    public void onSignInCancelled() {
        showState(SignInState.LOGGED_OUT);
    }

    @Override
    public Loader<LoaderResult<AppList>> onCreateLoader(int id, Bundle args) {
        return new AppListLoader(this);
    }

    public void showResult(Loader<LoaderResult<AppList>> loader,
                           LoaderResult<AppList> result) {
        // While an error dialog is showing, the result is dropped, whether it holds data or
        // another error.
        Exception e = result.getError();
        if (errorDialog == null) {
            if (e != null) {
                showError(e.getMessage());
            } else {
                showAppList(result.getData());
            }
        }
    }

    private void showAppList(AppList data) {
        final BaseAdapter adapterList = new AppListAdapter(PPSignInActivity.this,
                data);

        appList.setAdapter(adapterList);
        // Posted so the list has laid out its rows and the visible positions read in addLogoFooter
        // are current.
        appList.post(new Runnable() {

            @Override
            public void run() {
                addLogoFooter(adapterList);
            }
        });

        appList.setOnItemClickListener(this);
        showState(SignInState.DATA_DOWNLOADED);
        // The empty view is shown only after DATA_DOWNLOADED has hidden it.
        if (!data.hasItems()) {
            noContentView.setVisibility(View.VISIBLE);
        }
    }

    private void addLogoFooter(final BaseAdapter appListAdapter) {

        int startVisiblePos = appList.getFirstVisiblePosition();
        int endVisiblePos = appList.getLastVisiblePosition();

        // Last minus first, which is one less than the number of shown rows; those rows include
        // the header at position 0.
        int visibleItemsCount = endVisiblePos - startVisiblePos;

        View logoView = getLayoutInflater().inflate(
                R.layout.appview_image_logo, null);

        // If every item fits on screen, the logo goes into the fixed container; otherwise it
        // becomes a list footer. For example, 4 items with positions 0 to 5 visible gives 3 <= 5,
        // so the logo goes into the container.
        if ((appListAdapter.getCount() - 1) <= visibleItemsCount) {

            logoContainer.addView(logoView);

        } else {

            android.widget.AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            logoView.setLayoutParams(layoutParams);
            // Adds 16 dp of padding on the left and bottom, converted to pixels.
            logoView.setPadding(ReaderApp.toPixels(16), 0, 0,
                    ReaderApp.toPixels(16));
            appList.addFooterView(logoView, null, false);
        }
    }

    private void showError(String message) {
        // The dialog is kept in errorDialog so showResult can tell that one is open.
        errorDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(
                        "An error occurred loading the app list.\n\nReason: "
                                + message)
                .setNeutralButton(R.string.sp_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                errorDialog = null;
                            }
                        }).show();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        updateHeaderPosition();
    }

    private void updateHeaderPosition() {

        int currentScrollPos = computeScrollOffset();

        int topMargin;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatingHeader
                .getLayoutParams();

        // Below the target, the header moves up by the distance scrolled past the initial offset;
        // beyond it, the header stays at minus scrollOffsetTarget. For example, with a target of
        // 300 and an initial offset of 0, a scroll of 120 gives a margin of -120 and a scroll of
        // 450 gives -300.
        if (currentScrollPos < (scrollOffsetTarget + headerScrollOffset)) {
            topMargin = (computeScrollOffset() - headerScrollOffset) * -1;
            headerFullyScrolled = true;

        } else {
            topMargin = scrollOffsetTarget * -1;
        }

        // Unchanged margins need no new layout, whose layout listener would call this again.
        if (params.topMargin == topMargin) {
            return;
        }
        // The bottom margin is the header height plus the negative top margin; for example, a
        // height of 500 and a top of -120 give 380.
        params.setMargins(0, topMargin, 0, params.height + topMargin);

        floatingHeader.setLayoutParams(params);
    }

    private int computeScrollOffset() {
        int scrollOffset = 0;

        // Only the first visible child is measured; its negated top is how far it has scrolled out
        // of view.
        View visibleChild = appList.getChildAt(0);
        if (visibleChild != null) {

            scrollOffset = -visibleChild.getTop();
            itemHeights.put(appList.getFirstVisiblePosition(),
                    visibleChild.getHeight());

            // Positions never seen as first visible have no cached height and add nothing. For
            // example, first position 2 at top -30 with cached heights 200 and 80 gives 310.
            for (int i = 0; i < appList.getFirstVisiblePosition(); ++i) {
                if (itemHeights.get(i) != null) {
                    scrollOffset += itemHeights.get(i);
                }
            }
        }

        return scrollOffset;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The clicked row's item is read from the tag on its title view.
        AppListItem app = (AppListItem) view.findViewById(
                R.id.appviewer_app_selection_list_item_title).getTag();
        String firebaseUrl = app.getFirebaseUrl();
        String projectId = app.getProjectId();
        String bundleId = app.getBundleId();

        // The starting activity reads these extra keys from the result; authToken stays null if
        // sign-in returned no token.
        Intent intent = new Intent();
        intent.putExtra("FirebaseService.firebaseUrl", firebaseUrl);
        intent.putExtra("projectId", projectId);
        intent.putExtra("bundleId", bundleId);
        intent.putExtra(authTokenKey, authToken);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void setupBottomMeasure() {
        final View bottomView = findViewById(R.id.floating_header_bottom);

        bottomView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // measure the bottom part, then place the floating
                        // header once the list header has been laid out
                        bottomHeight = bottomView.getMeasuredHeight();
                        bottomView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        headerView
                                .getViewTreeObserver()
                                .addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                // The flag makes the placement happen only once,
                                                // although this listener is never removed.
                                                if (!bottomMeasured) {
                                                    // For example, a 500 px header with a 120 px bottom
                                                    // part starts the floating header at y 380, and its
                                                    // top margin later ranges from 0 to -380.
                                                    scrollOffsetTarget = headerView.getMeasuredHeight()
                                                            - bottomHeight;
                                                    floatingHeader.setY(scrollOffsetTarget);
                                                    bottomMeasured = true;
                                                }
                                            }
                                        });
                    }
                });
    }

    private View inflateHeader() {
        return getLayoutInflater().inflate(R.layout.app_list_header, null);
    }

    /**
     * LOGGED_OUT has no case in showState and falls to its default branch.
     */
    private static enum SignInState {
        LOGGED_IN, DATA_DOWNLOADED, LOGGED_OUT
    }
}
