/*
 * Shows a swipeable pager of articles reached from PDF annotations, with a toolbar that carries
 * share and play/pause actions for the current article's text. onCreate first resolves the toolbar
 * colors, starting from the theme, then letting the injected configuration override them and later
 * the remote config. It builds the toolbar, then creates the playback controller before the pager,
 * so the page-change listener can share that controller. The options menu reads the current page's
 * article through the adapter. Every playback state change invalidates the menu, so
 * onPrepareOptionsMenu redraws the play/pause icon.
 */
package com.ralsavia.reader.pdf.annotations.article;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.Article;
import com.ralsavia.reader.pdf.PdfReaderDispatcher;
import com.ralsavia.reader.pdf.R;
import com.ralsavia.reader.service.firebase.RemoteConfigCallback;
import com.ralsavia.reader.service.firebase.RemoteConfigLoader;
import com.ralsavia.reader.util.PlaybackController;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.ThemeUtils;
import com.ralsavia.reader.util.debug.ReaderChecks;
import com.ralsavia.reader.util.ui.BrowserIconLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAnnotationsActivity extends AppCompatActivity {

	private ViewPager pager;
	private Toolbar toolbar;
	/**
	 * Toolbar color ints. Each starts from the theme and can be replaced by the injected
	 * configuration or by the remote config callback.
	 */
	private int backgroundColor;
	private int tintColor;
	private ArticlePagerAdapter pagerAdapter;
	private PlaybackController playback;
	/**
	 * The members injector sets this field from outside the class. applyThemeColors reads custom
	 * colors only when it is non-null and has a UI configuration.
	 */
	AppConfiguration configuration;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The play/pause item starts with a spinner as its action view. It keeps the spinner until
		// updatePlayPauseIcon loads an icon and swaps it in.
		if(hasArticleText()){
			
			getMenuInflater().inflate(R.menu.play_pause_menu, menu);
			MenuItem playPauseButton = findPlayPauseItem(menu);
			playPauseButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			playPauseButton.setActionView(new ProgressBar(this));
		}
		
		// Share uses the literal id 1, which onOptionsItemSelected matches in order to call
		// shareArticle.
		menu.add(Menu.NONE, 1, Menu.NONE, 
				getString(R.string.sp_share)).setIcon(android.R.drawable.ic_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if(hasArticleText()) {
			updatePlayPauseIcon(findPlayPauseItem(menu));
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for ids not handled here lets the framework continue normal processing
		// of the item.
		boolean success = true;
		int itemId = item.getItemId();
		// The close/home button stops playback before finishing, so playback doesn't continue
		// after the screen closes.
		if (itemId == android.R.id.home) {
			stopAndFinish();
		} else if (itemId == R.id.menu_item_play_pause) {
			togglePlayPause();
		} else if (itemId == 1) {
            shareArticle();
		} else {
			success = false;
		}
		return success;
	}

    private void shareArticle() {
        // Title and subject get the suffix after a space, so title "Budget" with suffix "via app"
        // gives "Budget via app". Nothing is sent when the current page has no article yet.
        String suffix = StringUtils.getShareSuffix();
        Article article = currentArticle();
        if (article != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, article.getTitle() + " " + suffix);
            intent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle()
                    + " " + suffix);
            intent.putExtra(Intent.EXTRA_TEXT, article.getShareText());
            intent.setType("*/*");
            startActivity(Intent.createChooser(intent, getResources()
                    .getText(com.ralsavia.readers.R.string.sp_share)));
        }
    }

    private void stopAndFinish() {
		if (playback != null) {
			playback.stop();
		}
		finish();
	}
	
	private void togglePlayPause() {
		ReaderChecks.assertNotNull(playback);
		if(playback != null){
			if(playback.isPlaying()){
				playback.stop();
			} else {
				playback.play(currentArticleText());
			}
			// Invalidating makes the framework call onPrepareOptionsMenu, which loads the icon
			// that matches the new playback state.
			invalidateOptionsMenu();
		}
	}
	
	private MenuItem findPlayPauseItem(Menu menu) {
		return menu.findItem(com.ralsavia.paperlitcore.R.id.menu_item_play_pause);
	}

	private void updatePlayPauseIcon(MenuItem item) {
		ReaderChecks.assertNotNull(playback);
		if(playback != null) {
			BitmapDrawable icon = loadPlayPauseIcon();
			if(icon != null) {
					// Removing the action view clears the spinner set in onCreateOptionsMenu. If
					// the icon fails to load, the spinner stays.
					item.setActionView(null);
					item.setIcon(icon);
			}
		}
	}

	private BitmapDrawable loadPlayPauseIcon() {
		BrowserIconLoader iconLoader = new BrowserIconLoader(
				getResources(), getAssets());
		BitmapDrawable icon;
		// The pause icon is chosen while playing and also when playback is null. Otherwise the
		// play icon is chosen.
		if(playback == null || playback.isPlaying())
			icon = iconLoader.loadIcon("pause_icon", 24,
				tintColor);
		else
			icon = iconLoader.loadIcon("play_icon", 24,
				tintColor);
		return icon;
	}

	private boolean hasArticleText() {
		return currentArticleText() != null;
	}
	
	/**
	 * Returns null until setupPager has created both the pager and the adapter. It also returns
	 * null while the adapter hasn't yet created the fragment for the current page.
	 */
	private Article currentArticle(){
		Article article = null;
		if(pager != null && pagerAdapter != null){
			int currentPage = pager.getCurrentItem();
			article = pagerAdapter.getArticle(currentPage);
		}
		return article;
	}

	private String currentArticleText() {
		Article article = currentArticle();
		// Returns the empty string rather than null when there is no current article.
		return article != null ? article.getText() : "";
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.article_annotation_activity);
		PdfReaderDispatcher.handleArticleAnnotations(this);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ReaderApp.applyOrientation(this, ActivityInfo.SCREEN_ORIENTATION_BEHIND, ActivityInfo.SCREEN_ORIENTATION_USER);
		// Colors must be resolved before setupToolbar, which paints the toolbar and tints the
		// close icon with them.
		applyThemeColors();
		setupToolbar();
		configureActionBar();
		// Remote colors arrive later through a callback that rebuilds the toolbar with them.
		fetchRemoteUiConfig();
		// Playback must exist before setupPager, because the page-change listener keeps this
		// controller reference.
		initPlayback();
		setupPager();
	}

	@Override
	protected void onPause() {
		ReaderChecks.assertNotNull(playback);
		super.onPause();
		// Stopping on pause and invalidating the menu makes the icon show play when the screen
		// returns.
		if(playback != null){
			playback.stop();
			invalidateOptionsMenu();
		}
	}
	
	private void initPlayback(){
		playback = new PlaybackController(this);
	}

    private void setupPager() {
        ReaderChecks.assertNotNull(playback);
        ReaderChecks.assertNotNull(getIntent());
        ReaderChecks.assertNotNull(getIntent().getData());
        Uri intentData = getIntent().getData();
        // The pager is built only when the intent has both a data URI and extras. Otherwise pager
        // and adapter stay null, and currentArticle returns null.
        if(intentData != null && getIntent().getExtras() != null){
            String[] extraUrls = (String[])getIntent().getExtras().get("article_urls");

            pagerAdapter = new ArticlePagerAdapter(getSupportFragmentManager(), extraUrls, toolbar);
            pager = findViewById(R.id.annotations_pager);
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(new ArticlePageChangeListener(this, playback));
            // For example, data "b" with URLs [a, b, c] selects page 1.
            int currentPosition = indexOfUrl(intentData.toString(), extraUrls);
            pager.setCurrentItem(currentPosition);
        }
    }

	private int indexOfUrl(String intentUrl, String[] urls) {
		// Stays -1 when no URL equals intentUrl exactly. With duplicate URLs, the first match
		// wins.
		int currentPosition = -1;
		for(int i = 0; i < urls.length; i++){
			if(urls[i].equals(intentUrl)){
				currentPosition = i;
				break;
			}
		}
		return currentPosition;
	}

	private void applyThemeColors() {
		backgroundColor = ThemeUtils
				.getColor(this, R.color.primary_background_color_1);
		tintColor = ThemeUtils.getColor(this, R.color.primary_tint_color_1);
		if (configuration != null && configuration.hasUiConfiguration()) {
			loadCustomColors();
		}
	}

	private void loadCustomColors() {
		backgroundColor = readColorSetting(
				getString(R.string.key_primary_background_color_1),
				backgroundColor);
		tintColor = readColorSetting(getString(R.string.key_primary_tint_color_1),
				tintColor);
	}

	private int readColorSetting(String setting, int defaultColor) {
		int color = defaultColor;
		try {
			// Reads the configuration JSON, then its "ui" object, then the setting. On a
			// JSONException the default color is kept.
			String colorString = (String) ((JSONObject) configuration
					.getJsonConfiguration().get("ui")).get(setting);
			color = StringUtils
					.parseColor(colorString, defaultColor);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return color;
	}

	private void setupToolbar() {
		// The remote config callback also runs this method, so each call re-applies the colors,
		// re-registers the action bar and resets the navigation icon.
		toolbar = findViewById(com.ralsavia.paperlitcore.R.id.toolbar);
		toolbar.setBackgroundColor(backgroundColor);
		toolbar.setTitleTextColor(tintColor);
		setSupportActionBar(toolbar);
		BitmapDrawable icon = loadCloseIcon();
		if(icon != null)
			toolbar.setNavigationIcon(icon);
	}

	private BitmapDrawable loadCloseIcon() {
		BrowserIconLoader iconLoader = new BrowserIconLoader(
				getResources(), getAssets());
		// Formats to the asset name "ui-browser-close-icon", loaded at size 24 and tinted with
		// tintColor.
		return iconLoader.loadIcon(String.format(
				"ui-browser-%s-icon",
				"close"), 24,
				tintColor);
	}

	private void configureActionBar() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// The title is hidden and the home button is enabled, so the toolbar's close icon
			// reaches onOptionsItemSelected as android.R.id.home.
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(false);
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
		}
	}
	
	/**
	 * Remote "ui" colors override the current ones and setupToolbar runs again so the shown
	 * toolbar picks them up; a color key the map lacks keeps the current color.
	 */
	private void fetchRemoteUiConfig() {
		RemoteConfigLoader loader = new RemoteConfigLoader(
				"ui", this, new RemoteConfigCallback() {
					@Override
					public void onConfigLoaded(Object configData) {

						if (configData != null) {
							HashMap<String, Object> hashMap = (HashMap<String, Object>) configData;

							Object primaryBackgroundColor = hashMap
									.get(getString(R.string.key_primary_background_color_1));
							backgroundColor = StringUtils.parseColor(
									primaryBackgroundColor != null ? primaryBackgroundColor.toString() : null,
									backgroundColor);

							Object primaryTintColor = hashMap
									.get(getString(R.string.key_primary_tint_color_1));
							tintColor = StringUtils
									.parseColor(primaryTintColor != null ? primaryTintColor.toString() : null, tintColor);
							
							setupToolbar();
						}
					}
				});
		loader.load();
	}
	
}
