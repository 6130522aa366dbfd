/*
 * Checks an email and purchase date pair against the account list of the last parsed reply.
 */
package com.ralsavia.paperlitcore.domain;

import com.ralsavia.reader.util.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts the server knows, {"accounts": [{"email": ..., "purchaseDate": ...}]}. An email and
 * purchase date are valid when one account has both.
 */
public class AccountValidation extends ApiResponse {

    private JSONArray accounts = new JSONArray();

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        JSONArray list = json.optJSONArray("accounts");
        // A missing or non-array "accounts" leaves an empty list, so isValid then returns false
        // for any input.
        accounts = list != null ? list : new JSONArray();
    }

    public boolean isValid(String email, String purchaseDate) {
        if (email == null || purchaseDate == null) {
            return false;
        }
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null
                    && email.equalsIgnoreCase(account.optString("email"))
                    && purchaseDate.equals(account.optString("purchaseDate"))) {
                return true;
            }
        }
        return false;
    }
}
