/*
 * Like PPBrowserActivity, shows the intent's data URI in a BrowserController with a web fragment,
 * but attaches it with the header layout, header URI, color and title from the base class and adds
 * no options menu. The controller is registered with setController before attach, and it is paused
 * and destroyed along with the activity.
 */
package com.ralsavia.reader.activity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralsavia.reader.fragment.web.WebFragment;
import com.ralsavia.reader.util.browser.BrowserController;
import com.ralsavia.reader.model.AppConfig;

public class PPHeaderActivity extends PPBaseActivity {

    private BrowserController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupOrientation() {
        // Same rule as PPBrowserActivity: no SENDER, or a sender ending in PPHomeActivity, keeps
        // the base orientation; any other sender lets the sensor decide.
        String sender = getIntent().getStringExtra("SENDER");
        if ((sender == null) || sender.endsWith("PPHomeActivity")) {
            super.setupOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    protected void setupContent() {
        Uri uri = getIntent().getData();

        controller = new BrowserController(uri);
        setController(controller);

        controller.attach(this, new WebFragment(AppConfig.getInstance()),
                getHeaderLayoutId(),
                getHeaderColor(),
                getContentStyle(),
                resolveNavigationMode(),
                getHeaderUri(),
                getHeaderTitle());
    }

    @Override
    protected void setupHeader() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        controller.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        controller.destroy();

        super.onDestroy();
    }

    @Override
    protected int getContentStyle() {
        Uri uri = getIntent().getData();
        // The content style is derived from the same data URI the controller loads.
        return styleResolver.resolve(uri);
    }


    /**
     * ppnav=secondary in the data URI selects the secondary mode; any other value, or no URI,
     * keeps the primary mode.
     */
    private int resolveNavigationMode() {
        Uri browserUrl = getIntent().getData();

        int mode = getPrimaryNavigationMode();

        if (browserUrl != null) {
            String navMode = browserUrl.getQueryParameter("ppnav");

            if (TextUtils.equals(navMode, "secondary")) {
                mode = getSecondaryNavigationMode();
            }
        }

        return mode;
    }

}
