/*
 * JavaScript interface object added to a WebView. The constructor builds one instance of every
 * command and keys each by its class's simple name without the trailing "Command". The page calls
 * exec with a name, a JSON array as text and a callback name, and exec switches to the UI thread,
 * looks up the command, parses the arguments and runs it. Every failure is reported through the
 * same JsCallback instead of being thrown back into the page.
 */
package com.ralsavia.reader.bridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralsavia.actions.adv.AdvReadyCommand;
import com.ralsavia.actions.adv.SaveSettingCommand;
import com.ralsavia.actions.adv.WebViewCachedUrlCommand;
import com.ralsavia.actions.reader.CacheUrlCommand;
import com.ralsavia.actions.reader.DownloadIssueCommand;
import com.ralsavia.actions.reader.GetArchivedIssuesCommand;
import com.ralsavia.actions.reader.GetCachedFileCommand;
import com.ralsavia.actions.reader.GetCachedPageUrlCommand;
import com.ralsavia.actions.reader.GetNewsstandPanelCommand;
import com.ralsavia.actions.reader.HasKeyCommand;
import com.ralsavia.actions.reader.OpenCommand;
import com.ralsavia.actions.tracking.AnalyticsCommand;
import com.ralsavia.actions.tracking.TrackActionCommand;
import com.ralsavia.actions.tracking.TrackStateCommand;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.util.JsCallback;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * The JavaScript interface of a WebView: the page calls {@code ralsavia.exec("CacheUrl", "[args]",
 * "callbackName")} to run the command of that name (its class name without "Command") on the main
 * thread; the command answers through a JsCallback on the same WebView.
 */
public class JsBridge {

    public static final String NAME = "ralsavia";

    private final WebView webView;
    /**
     * Filled once in the constructor and only read after that.
     */
    private final Map<String, JsCommand> commands = new HashMap<String, JsCommand>();

    public JsBridge(WebView webView) {
        this.webView = webView;
        JsCommand[] all = {new AdvReadyCommand(), new SaveSettingCommand(), new WebViewCachedUrlCommand(webView),
                new CacheUrlCommand(), new DownloadIssueCommand(), new GetArchivedIssuesCommand(),
                new GetCachedFileCommand(), new GetCachedPageUrlCommand(), new GetNewsstandPanelCommand(webView),
                new HasKeyCommand(ReaderApp.getInstance().getResourceCache()), new OpenCommand(),
                new AnalyticsCommand(), new TrackActionCommand(), new TrackStateCommand()};
        for (JsCommand command : all) {
            // "CacheUrlCommand" becomes the key "CacheUrl"; the "$" makes sure only a trailing
            // "Command" is removed.
            commands.put(command.getClass().getSimpleName().replaceFirst("Command$", ""), command);
        }
    }

    @JavascriptInterface
    public void exec(final String name, final String args, String callbackName) {
        // The callback is bound to this bridge's WebView and to the name the page gave, so the
        // answer goes back to the page that called.
        final JsCallback callback = new JsCallback(webView, callbackName);
        // JavascriptInterface methods are called on a background thread, and WebView calls have to
        // be made on the UI thread, so all the work moves there.
        ReaderApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsCommand command = commands.get(name);
                // An unknown name is answered through the callback instead of being dropped, so
                // the page's callback always fires.
                if (command == null) {
                    callback.error("Unknown command " + name);
                    return;
                }
                try {
                    // Args must be the text of a JSON array, such as "[\"a\",1]"; anything else
                    // throws JSONException and is reported as an error.
                    command.execute(webView.getContext(), new JSONArray(args), callback);
                } catch (JSONException e) {
                    callback.error(e.getMessage());
                }
            }
        });
    }
}
