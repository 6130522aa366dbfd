/*
 * Holds purchased transactions, either parsed from a server reply or copied from a list given at
 * construction, and answers whether an issue is covered by any of them.
 */
package com.ralsavia.paperlitcore.domain;

import com.ralsavia.reader.util.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchased transactions: those the server lists, {"transactions": [...]}, or the store's own.
 */
public class PurchasedTransactionList extends ApiResponse {

    /**
     * Element types are mixed: JSON objects, plain ids, or whatever the constructor's list holds.
     */
    private final List<Object> transactions = new ArrayList<>();

    public PurchasedTransactionList() {
    }

    public PurchasedTransactionList(List<?> transactions) {
        if (transactions != null) {
            // The entries are copied, so later changes to the caller's list do not show here.
            this.transactions.addAll(transactions);
        }
    }

    /**
     * Whether a transaction is for the issue: its id itself, or an object naming it as "issueId".
     */
    public boolean covers(String issueId) {
        for (Object transaction : transactions) {
            // Example: a transaction 42 or {"issueId": 42} both give "42" and cover issue "42"; an
            // object without issueId gives the text "null".
            Object id = transaction instanceof JSONObject ? ((JSONObject) transaction).opt("issueId") : transaction;
            if (String.valueOf(id).equals(issueId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        // Cleared so a reparse replaces the transactions, including any passed to the constructor,
        // rather than adding to them.
        transactions.clear();
        JSONArray list = json.optJSONArray("transactions");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                transactions.add(list.get(i));
            }
        }
    }
}
