package com.ralsavia.actions.reader;

import android.content.Context;
import android.webkit.WebView;

import com.ralsavia.reader.ApplicationState;
import com.ralsavia.reader.bridge.JsCommand;
import com.ralsavia.reader.fragment.article.detail.ArticleFragment;
import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns the {@linkplain ApplicationState} to the calling web app,
 * setting in addition the
 * index of the panel in the issue so that the internal webapp won't try to
 * guess it.
 *
 */
public class GetNewsstandPanelCommand implements JsCommand {

    private final WebView webView;

    public GetNewsstandPanelCommand(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void execute(Context context, JSONArray args, JsCallback callback) {
        loadNewsstandPanel(callback);
    }

    private void loadNewsstandPanel(JsCallback callback) {

        JSONObject state = ApplicationState.getInstance().getFullState();
        // The panel index is added only when the WebView's tag is an ArticleFragment. Otherwise
        // the state is returned unchanged.
        Object tag = webView.getTag();
        if (tag instanceof ArticleFragment) {
            ArticleFragment fragment = (ArticleFragment) tag;
            int panelIndex = fragment.getPanelIndex();
            // -1 means no index and is left out. Any other value is sent one higher and as a
            // string, so panel 0 becomes "1".
            if (panelIndex != -1) {
                panelIndex++;
                try {
                    state.put("newsstandPanelIndex", String.valueOf(panelIndex));
                } catch (JSONException e) {
                    // A failed put is logged and the state is still returned without the index.
                    e.printStackTrace();
                }
            }
        }
        callback.success(state);

    }
}
