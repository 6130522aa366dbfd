/*
 * Shows one article in a WebView that it builds in code, with JavaScript and the bridge turned on.
 * The link, panel index and standalone flag come from the arguments that newInstance sets. The
 * article is fetched as JSON on a background thread, and the WebView's post then runs the UI
 * steps: storing the Article and loading its HTML. The WebView is tagged with the fragment so that
 * bridge commands holding only the view can find the fragment.
 */
package com.ralsavia.reader.fragment.article.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.bridge.JsBridge;
import com.ralsavia.reader.model.Article;
import com.ralsavia.reader.model.ArticleLink;
import com.ralsavia.reader.util.HttpConnector;
import com.ralsavia.reader.util.StringUtils;

import org.json.JSONObject;


/**
 * Shows one article in a WebView. The WebView is tagged with the fragment so that bridge commands
 * can find its panel index (-1 = not a newsstand panel). Once the article ({"title", "text"} at its
 * URL) has loaded, getArticle() gives its title, its text and the text to share.
 */
public class ArticleFragment extends Fragment {

    private static final String ARG_LINK = "link";
    private static final String ARG_PANEL_INDEX = "panel_index";
    private static final String ARG_STANDALONE = "standalone";

    /**
     * Written on the UI thread once loading is done and may be read from other threads; it stays
     * null until then or if loading fails.
     */
    private volatile Article article;

    /**
     * @param standalone true when the article fills its own page (it may then be zoomed)
     */
    public static ArticleFragment newInstance(ArticleLink link, int panelIndex, boolean standalone) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LINK, link);
        args.putInt(ARG_PANEL_INDEX, panelIndex);
        args.putBoolean(ARG_STANDALONE, standalone);
        fragment.setArguments(args);
        return fragment;
    }

    public Article getArticle() {
        return article;
    }

    public int getPanelIndex() {
        Bundle args = getArguments();
        // -1 when there are no arguments or no panel index in them.
        return args != null ? args.getInt(ARG_PANEL_INDEX, -1) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        ArticleLink link = args != null ? (ArticleLink) args.getSerializable(ARG_LINK) : null;
        boolean standalone = args != null && args.getBoolean(ARG_STANDALONE, false);

        WebView webView = new WebView(getActivity());
        // Bridge commands that only have the WebView can get back to this fragment and its panel
        // index through the tag.
        webView.setTag(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The bridge is bound to this WebView, so command callbacks answer in this article.
        webView.addJavascriptInterface(new JsBridge(webView), JsBridge.NAME);
        // Zoom works only for a standalone article, and the on-screen zoom buttons are hidden even
        // then, so only pinch zoom is left.
        settings.setBuiltInZoomControls(standalone);
        settings.setDisplayZoomControls(false);
        // Without a link or URL the WebView stays blank and getArticle keeps returning null.
        if (link != null && link.getUrl() != null) {
            load(webView, link.getUrl());
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        // The WebView is destroyed together with the view, so a new view and a new load are made
        // if the fragment is shown again.
        View view = getView();
        if (view instanceof WebView) {
            ((WebView) view).destroy();
        }
        super.onDestroyView();
    }

    private void load(final WebView webView, final String url) {
        // The network request is made off the main thread; the result is handed back to the UI
        // thread below.
        ReaderApp.getInstance().getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response must be a JSON object; optString gives "" for a missing "title"
                    // or "text", and a non-JSON response throws and ends up in the catch below.
                    JSONObject json = new JSONObject(StringUtils.request(url, new HttpConnector()));
                    final String title = json.optString("title");
                    final String text = json.optString("text");
                    // Posting to the WebView brings the result back to the UI thread, where the
                    // WebView must be used.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            article = new Article(title, text, title.length() > 0 ? title + "\n" + url : url);
                            // Title and text are HTML-escaped so that markup in them shows as
                            // text, and the article's URL is the base for relative links.
                            webView.loadDataWithBaseURL(url, "<h1>" + TextUtils.htmlEncode(title) + "</h1><p>"
                                    + TextUtils.htmlEncode(text) + "</p>", "text/html", "UTF-8", null);
                        }
                    });
                } catch (Exception e) {
                    // A failure is only logged, so the view stays empty and the article stays
                    // null.
                    Log.w("Ralsavia", "ArticleFragment - cannot load " + url + ": " + e);
                }
            }
        });
    }
}
