/*
 * onPageFinished passes back the view itself. onSuccess and onFailure carry JSON data, and
 * onCancel carries none.
 */
package com.ralsavia.paperlitcore;

import com.ralsavia.paperlitcore.sso.SsoLoginView;

import org.json.JSONObject;

/**
 * Callback of the SSO login view.
 */
public interface SsoLoginListener {

    void onPageFinished(SsoLoginView loginView);

    void onCancel();

    void onSuccess(JSONObject data);

    void onFailure(JSONObject data);
}
