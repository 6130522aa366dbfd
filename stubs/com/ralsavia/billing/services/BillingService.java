// Stand-in for the in-app billing service, which needs a store that is not available here. A plain
// stand-in that answers unpaid: no transactions unless a test's own call sets them.
package com.ralsavia.billing.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class BillingService {

    private final Context context;
    private final List<Object> transactions = new ArrayList<Object>();

    public BillingService(Context context) {
        this.context = context;
    }

    public synchronized List<Object> getTransactions() {
        return new ArrayList<Object>(transactions);
    }

    public void setTransactions(List<Object> newTransactions) {
        synchronized (this) {
            transactions.clear();
            transactions.addAll(newTransactions);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BillingService.transactionsUpdated"));
    }

    public void resetTransactions() {
        synchronized (this) {
            transactions.clear();
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BillingService.transactionsReset"));
    }
}
