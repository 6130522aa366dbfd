package com.ralsavia.reader.fragment.article.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsavia.reader.bridge.JsBridge;
import com.ralsavia.reader.model.Article;
import com.ralsavia.reader.model.ArticleLink;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows one article in a WebView. The WebView is tagged with the fragment so that bridge commands
 * can find its panel index (-1 = not a newsstand panel). Once the page has loaded, getArticle()
 * gives its title, its text and the text to share.
 */
public class ArticleFragment extends Fragment {

    private static final String ARG_LINK = "link";
    private static final String ARG_PANEL_INDEX = "panel_index";
    private static final String ARG_STANDALONE = "standalone";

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
        return args != null ? args.getInt(ARG_PANEL_INDEX, -1) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        ArticleLink link = args != null ? (ArticleLink) args.getSerializable(ARG_LINK) : null;
        boolean standalone = args != null && args.getBoolean(ARG_STANDALONE, false);

        WebView webView = new WebView(getActivity());
        webView.setTag(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(webView), JsBridge.NAME);
        settings.setBuiltInZoomControls(standalone);
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                readArticle(view, url);
            }
        });
        if (link != null && link.getUrl() != null) {
            webView.loadUrl(link.getUrl());
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (view instanceof WebView) {
            ((WebView) view).destroy();
        }
        super.onDestroyView();
    }

    /**
     * The article is available with an empty text at once and gets the page's text when the
     * WebView answers.
     */
    private void readArticle(WebView view, final String url) {
        final String title = view.getTitle() != null ? view.getTitle() : "";
        final String shareText = title.length() > 0 ? title + "\n" + url : url;
        article = new Article(title, "", shareText);
        view.evaluateJavascript("document.body ? document.body.innerText : ''", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                article = new Article(title, decodeJsString(value), shareText);
            }
        });
    }

    /**
     * evaluateJavascript answers with a JSON value; a string comes quoted and escaped.
     */
    private static String decodeJsString(String json) {
        if (json == null) {
            return "";
        }
        try {
            JSONArray wrapper = new JSONArray("[" + json + "]");
            return wrapper.isNull(0) ? "" : wrapper.optString(0, "");
        } catch (JSONException e) {
            return "";
        }
    }
}
