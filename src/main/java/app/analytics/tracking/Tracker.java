/*
 * Turns each analytics event into a JSON body and queues it for an HTTP post on one daemon thread.
 * The public send methods only choose an event name, an optional label and the field map, and all
 * of them go through post. post builds the body on the caller's thread, reads the target URL from
 * AppConfig and hands the upload to the executor. Failures to build or send are logged and
 * dropped, so no error ever reaches the caller.
 */
package app.analytics.tracking;

import android.text.TextUtils;

import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.util.HttpConnector;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.logging.AppLogger;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sender of the platform analytics provider. Each event is posted as JSON (event name, account id,
 * label if any, fields) to the configuration value "analytics-url" on a background thread; when
 * that value is empty the event is only logged.
 */
public class Tracker {

    public static final String CONTENT_TYPE = "contentType";
    public static final String DETAIL = "detail";
    public static final String DURATION = "duration";
    public static final String ERROR = "error";
    public static final String EXTRA = "extra";
    public static final String FOLIO_ID = "folioId";
    public static final String ISSUE_ID = "issueId";
    public static final String PAGE = "page";
    public static final String PROGRESS = "progress";
    public static final String PUBLICATION_ID = "publicationId";
    public static final String PUBLICATION_NAME = "publicationName";
    public static final String SHARE_TYPE = "shareType";
    public static final String SOCIAL_NETWORK = "socialNetwork";
    public static final String SOCIAL_USER_ID = "socialUserId";
    public static final String SOURCE = "source";
    public static final String TRANSACTION_ID = "transactionId";
    public static final String VALUE = "value";

    private final String accountId;
    /**
     * A single thread sends events one at a time, in the order post queued them. Because it is a
     * daemon thread, it does not hold the process open while events are still queued.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "analytics-sender");
            thread.setDaemon(true);
            return thread;
        }
    });

    public Tracker(String accountId) {
        this.accountId = accountId;
    }

    public void send(String eventName, Map<String, String> fields) {
        post(eventName, null, fields);
    }

    /**
     * Sends the event labelled with its own name.
     */
    public void sendWithLabel(String eventName, Map<String, String> fields) {
        post(eventName, eventName, fields);
    }

    /**
     * The duration is sent as its decimal text: 4200 becomes the field "duration":"4200". The unit
     * is whatever the caller measured.
     */
    public void sendSessionDuration(long duration) {
        post("sessionDuration", null, Collections.singletonMap(DURATION, String.valueOf(duration)));
    }

    public void sendScreenView(String screenName) {
        post("screenView", null, Collections.singletonMap("screen", screenName));
    }

    private void post(String eventName, String label, Map<String, String> fields) {
        final String body;
        try {
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            event.put("accountId", accountId);
            if (label != null) {
                event.put("label", label);
            }
            JSONObject values = new JSONObject();
            // Each field becomes a string entry in the nested "fields" object. For send("open",
            // {page: "3"}) the body is {"event":"open","accountId":…,"fields":{"page":"3"}},
            // though the JSON key order may differ.
            for (Map.Entry<String, String> field : fields.entrySet()) {
                values.put(field.getKey(), field.getValue());
            }
            event.put("fields", values);
            body = event.toString();
        } catch (JSONException e) {
            AppLogger.error("Tracker.post - cannot build event " + eventName + ": " + e.getMessage());
            return;
        }

        // The URL is looked up on every post, so a configuration change applies to the next event.
        // An empty or missing value keeps the event off the network.
        final String url = AppConfig.getInstance().getValue("analytics-url");
        if (TextUtils.isEmpty(url)) {
            AppLogger.info("Tracker.post - no analytics url, event " + body);
            return;
        }

        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on the sender thread. An IOException is only logged and the event
                    // is not retried.
                    StringUtils.post(url, body, new HttpConnector());
                } catch (IOException e) {
                    AppLogger.warn("Tracker.post - cannot send " + body + ": " + e.getMessage());
                }
            }
        });
    }
}
