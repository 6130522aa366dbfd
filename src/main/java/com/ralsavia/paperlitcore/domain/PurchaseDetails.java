/*
 * Immutable snapshot of one purchase or account object, read once at construction.
 */
package com.ralsavia.paperlitcore.domain;

import org.json.JSONObject;

/**
 * Purchase and account details: {"identifier", "signature", "ralsaviaId", "sso"}.
 */
public class PurchaseDetails {

    private final String identifier;
    private final String signature;
    private final String ralsaviaId;
    private final boolean ssoAccount;

    public PurchaseDetails(JSONObject json) {
        // The text fields are null when missing and "sso" is false when missing;
        // AccountManager.buildSsoPayload sends ralsaviaId only when it is non-null.
        this.identifier = json.optString("identifier", null);
        this.signature = json.optString("signature", null);
        this.ralsaviaId = json.optString("ralsaviaId", null);
        this.ssoAccount = json.optBoolean("sso", false);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getSignature() {
        return signature;
    }

    public String getRalsaviaId() {
        return ralsaviaId;
    }

    public boolean isSsoAccount() {
        return ssoAccount;
    }
}
