/*
 * Holds the signed-in account as a process-wide singleton and mirrors every parsed account reply
 * into private SharedPreferences, so the constructor can rebuild the same state on the next start.
 * parse feeds the base ApiResponse, then read() splits out the two PurchaseDetails, then stores
 * the raw JSON; clearAccount undoes all three. buildSsoPayload adds the stored account id to what
 * the SSO page returned.
 */
package com.ralsavia.paperlitcore.domain;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsavia.reader.util.ApiResponse;
import com.ralsavia.reader.util.logging.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The user's account, kept across restarts. Account replies look like
 * {"purchaseDetails": {...}, "currentPurchase": {...}}, both optional PurchaseDetails objects.
 */
public class AccountManager extends ApiResponse {

    private static final String PREFS = "account";
    private static final String KEY_STATE = "state";

    /**
     * Created lazily under the class lock in getInstance and never reset, so clearAccount is the
     * way to forget a user.
     */
    private static AccountManager instance;

    private final SharedPreferences preferences;
    private PurchaseDetails purchaseDetails;
    private PurchaseDetails currentPurchase;

    private AccountManager(Context context) {
        this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String state = preferences.getString(KEY_STATE, null);
        // Restoring calls super.parse and read but not this.parse, so the stored text is not
        // written back; a corrupted value is only logged and the account starts empty.
        if (state != null) {
            try {
                JSONObject json = new JSONObject(state);
                super.parse(json);
                read(json);
            } catch (JSONException e) {
                AppLogger.error("AccountManager - stored account is corrupted: " + e.getMessage());
            }
        }
    }

    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any activity, so the singleton does not keep the
            // caller alive; the plain context is used only when getApplicationContext returns
            // null.
            Context appContext = context.getApplicationContext();
            instance = new AccountManager(appContext != null ? appContext : context);
        }
        return instance;
    }

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        read(json);
        // Stored only after both parsing steps succeed; a JSONException from super.parse leaves
        // the previously stored state in place.
        preferences.edit().putString(KEY_STATE, json.toString()).apply();
    }

    private void read(JSONObject json) {
        JSONObject details = json.optJSONObject("purchaseDetails");
        JSONObject purchase = json.optJSONObject("currentPurchase");
        // A reply missing either object sets that field to null, so each reply replaces both
        // values rather than merging with the earlier ones.
        purchaseDetails = details != null ? new PurchaseDetails(details) : null;
        currentPurchase = purchase != null ? new PurchaseDetails(purchase) : null;
    }

    public PurchaseDetails getPurchaseDetails() {
        return purchaseDetails;
    }

    public PurchaseDetails getCurrentPurchase() {
        return currentPurchase;
    }

    public void clearAccount() {
        purchaseDetails = null;
        currentPurchase = null;
        try {
            // Parsing an empty object resets whatever the base class kept from the last reply.
            super.parse(new JSONObject());
        } catch (JSONException e) {
            AppLogger.error("AccountManager - cannot clear the account: " + e.getMessage());
        }
        // apply() writes in the background; the in-memory fields are already cleared by this
        // point.
        preferences.edit().remove(KEY_STATE).apply();
    }

    /**
     * The SSO login payload: the SSO view's data, plus the account's ralsaviaId when there is one.
     */
    public JSONObject buildSsoPayload(JSONObject data) {
        JSONObject payload = new JSONObject();
        try {
            if (data != null) {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys are copied one by one into a new object, so the caller's object is left
                    // unchanged.
                    payload.put(key, data.opt(key));
                }
            }
            if (purchaseDetails != null && purchaseDetails.getRalsaviaId() != null) {
                // Put after the copy, so it replaces any ralsaviaId the page sent; e.g. data
                // {"a":1,"ralsaviaId":"x"} with stored id "y" gives {"a":1,"ralsaviaId":"y"}.
                payload.put("ralsaviaId", purchaseDetails.getRalsaviaId());
            }
        } catch (JSONException e) {
            // On failure the payload is still returned, holding whatever keys were put before the
            // error.
            AppLogger.error("AccountManager - cannot build the SSO payload: " + e.getMessage());
        }
        return payload;
    }
}
