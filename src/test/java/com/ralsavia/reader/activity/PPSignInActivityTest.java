/*
 * Exercises PPSignInActivity with SocialService bound. The screen signs in, then shows the user's
 * profile and the apps the local server lists for the token. Picking an app returns its Firebase
 * URL, project id, bundle id and the token as the result. The answers arrive asynchronously, so
 * the helpers poll until a text appears anywhere in the window.
 */
package com.ralsavia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralsavia.paperlitcore.R;
import com.ralsavia.reader.ApplicationState;
import com.ralsavia.reader.service.SocialService;
import com.ralsavia.stub.server.ContentServer;
import com.ralsavia.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PPSignInActivityTest {

    /** Starts the screen, the sign-in stand-in set to the token (null: its configured one). */
    private PPSignInActivity start(String token, String previousToken) throws Exception {
        // Clearing the log lets tests read this launch's /apps request; the previous token is
        // placed in ApplicationState before setup() so the screen starts with it there.
        AppHarness.server().clearReceived();
        AppHarness.bindService(SocialService.class);
        ApplicationState.getInstance().putState("authToken", previousToken);
        if (token != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("signin-stand-in", 0).edit().putString("token", token).commit();
        }
        return Robolectric.buildActivity(PPSignInActivity.class, new Intent()).setup().get();
    }

    private static List<String> texts(Activity activity) {
        return AppHarness.texts(activity.getWindow().getDecorView());
    }

    private static boolean shows(Activity activity, String text) throws Exception {
        return AppHarness.waitFor(() -> texts(activity).contains(text));
    }

    private static Intent pick(Activity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.app_selection_list);
        // Passing the row as both position and id imitates a tap; the screen must answer with
        // RESULT_OK and a result intent.
        list.performItemClick(list.getChildAt(row), row, row);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void signInShowsTheUserAndTheirAppsAndPickingOneReturnsItWithTheToken() throws Exception {
        PPSignInActivity activity = start(null, null);
        assertTrue(shows(activity, "Otdergi Kids") && shows(activity, "Demo Reader"));
        // The token is stored in ApplicationState and sent to /apps as a Bearer authorization
        // header.
        assertEquals("demo-reader-token", ApplicationState.getInstance().opt("authToken"));
        assertEquals("Bearer demo-reader-token", AppHarness.server().received("/apps").get(0).authorization);
        ImageView profile = (ImageView) activity.findViewById(R.id.app_list_header_user_profile_image);
        assertTrue(AppHarness.waitFor(() -> profile.getDrawable() instanceof BitmapDrawable));
        // Row 2 yields project 101, whose Firebase URL sits under the server base and whose token
        // extra is the signed-in one.
        Intent result = pick(activity, 2);
        assertEquals(ContentServer.BASE + "/firebase/101", result.getStringExtra("FirebaseService.firebaseUrl"));
        assertEquals("101", result.getStringExtra("projectId"));
        assertEquals("com.ralsavia.android.otdergikids", result.getStringExtra("bundleId"));
        assertEquals("demo-reader-token", result.getStringExtra("authToken"));
    }

    @Test
    public void anAnswerWithoutTokenKeepsThePreviousOne() throws Exception {
        // With an empty token in the answer, the result for row 1 carries no authToken extra.
        PPSignInActivity activity = start("", "demo-reader-token");
        assertTrue(shows(activity, "Otdergi Kids"));
        assertNull(pick(activity, 1).getStringExtra("authToken"));
    }

    @Test
    public void signOutShowsTheSignedOutState() throws Exception {
        PPSignInActivity activity = start(null, null);
        assertTrue(shows(activity, "Otdergi Kids"));
        // Signing out replaces the list with the signed-out message and the sign-in label, and the
        // app names disappear.
        activity.findViewById(R.id.sign_out_button).performClick();
        assertTrue(shows(activity, "Signed out.") && shows(activity, "Sign in"));
        assertFalse(texts(activity).contains("Otdergi Kids"));
    }

    @Test
    public void anEmptyListShowsNoContent() throws Exception {
        // new-reader-token is answered with an empty app list, shown as the no-content text.
        assertTrue(shows(start("new-reader-token", null), "No apps available."));
    }

    @Test
    public void resultsArrivingWhileTheErrorDialogIsOpenAreDropped() throws Exception {
        // The first /apps call fails with 500 and opens a dialog naming the reason; signing out
        // and in while it is open sends a second call, which succeeds.
        AppHarness.server().failNext("/apps", 500, 1);
        PPSignInActivity activity = start(null, null);
        assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Reason: Failing as asked"));
        activity.findViewById(R.id.sign_out_button).performClick();
        activity.findViewById(R.id.sign_in_button).performClick();
        assertTrue(AppHarness.waitFor(() -> AppHarness.server().received("/apps").size() == 2));
        // The 500 ms settle gives that answer time to arrive; it must neither fill the list nor
        // replace the dialog.
        AppHarness.settle(500);
        assertFalse(texts(activity).contains("Otdergi Kids"));
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // Only once the neutral button closes the dialog does a new sign-in show the apps.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        activity.findViewById(R.id.sign_in_button).performClick();
        assertTrue(shows(activity, "Otdergi Kids"));
    }
}
