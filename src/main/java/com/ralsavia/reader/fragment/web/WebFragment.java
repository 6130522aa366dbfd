/*
 * Hosts a WebView as the fragment's whole view, set up with JavaScript, DOM storage and a bridge
 * object, and loads either the saved state or a resolved URL when the view is created. The
 * lifecycle overrides pass pause, resume, state saving and teardown on to that view. Each one
 * reads the view back through getView and checks its type, so it does nothing when there is no
 * view.
 */
package com.ralsavia.reader.fragment.web;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsavia.reader.bridge.JsBridge;
import com.ralsavia.reader.model.AppConfig;

/**
 * Shows web content. Its view is the WebView itself; it loads the URL given as the "url"
 * argument or, without one, the data Uri of its activity's intent. Links stay inside the view.
 */
public class WebFragment extends Fragment {

    private static final String ARG_URL = "url";

    /**
     * Needed by the framework to re-create the fragment.
     */
    public WebFragment() {
    }

    /**
     * @param config not read
     */
    public WebFragment(AppConfig config) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient makes the view handle navigations itself instead of passing links
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // Pages reach the bridge as a JavaScript object named by JsBridge.NAME.
        webView.addJavascriptInterface(new JsBridge(webView), JsBridge.NAME);

        // A saved state already holds the history and current page, so the URL is resolved only on
        // a fresh start.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String url = resolveUrl();
            // Without a URL the view stays blank.
            if (url != null) {
                webView.loadUrl(url);
            }
        }
        return webView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View view = getView();
        if (view instanceof WebView) {
            ((WebView) view).saveState(outState);
        }
    }

    @Override
    public void onPause() {
        // The view is paused before the fragment and resumed after it, mirroring the fragment's
        // own lifecycle order.
        View view = getView();
        if (view instanceof WebView) {
            ((WebView) view).onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view instanceof WebView) {
            ((WebView) view).onResume();
        }
    }

    @Override
    public void onDestroyView() {
        // The WebView is destroyed before super tears the view down, while getView still returns
        // it.
        View view = getView();
        if (view instanceof WebView) {
            ((WebView) view).destroy();
        }
        super.onDestroyView();
    }

    /**
     * Prefers a non-null "url" argument over the data Uri of the activity's intent, and gives null
     * when neither exists or the fragment has no activity.
     */
    private String resolveUrl() {
        Bundle args = getArguments();
        if (args != null && args.getString(ARG_URL) != null) {
            return args.getString(ARG_URL);
        }
        FragmentActivity activity = getActivity();
        Uri data = activity != null ? activity.getIntent().getData() : null;
        return data != null ? data.toString() : null;
    }
}
