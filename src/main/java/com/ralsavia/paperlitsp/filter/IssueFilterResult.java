/*
 * Holds the inputs given at construction and recomputes the filtered list on each apply();
 * getFilteredIssues stays empty until apply runs.
 */
package com.ralsavia.paperlitsp.filter;

import com.ralsavia.paperlitcore.configuration.AppConfiguration;
import com.ralsavia.paperlitcore.domain.PurchasedTransactionList;
import com.ralsavia.paperlitsp.model.IssueModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the issues the reader may open from the list. With a paid, subscription or trial model
 * only the archived (already obtained) and the purchased issues pass; otherwise every issue does.
 */
public class IssueFilterResult {

    private final AppConfiguration configuration;
    private final PurchasedTransactionList transactions;
    private final List<IssueModel> issues;
    private final List<IssueModel> archivedIssues;
    /**
     * Filled only by apply, which clears it first, so repeated calls never duplicate issues.
     */
    private final List<IssueModel> filteredIssues = new ArrayList<>();

    public IssueFilterResult(final AppConfiguration configuration,
                             final PurchasedTransactionList transactions,
                             final List<IssueModel> issues,
                             final List<IssueModel> archivedIssues) {
        this.configuration = configuration;
        this.transactions = transactions;
        this.issues = issues;
        this.archivedIssues = archivedIssues;
    }

    public void apply() {
        filteredIssues.clear();
        if (issues == null) {
            // A null issue list leaves the result empty.
            return;
        }
        // Computed on each apply, so configuration changes between calls are taken into account.
        boolean paidContent = configuration.hasPaidModel()
                || configuration.hasSubscriptionModel()
                || configuration.hasTrialModel();
        for (IssueModel issue : issues) {
            if (issue == null) {
                continue;
            }
            // Short-circuit order: with free content neither the archive nor the transactions are
            // consulted, and an archived issue passes without a transaction check. Example: paid
            // model, issue "7" not archived, transactions [7], so it passes.
            if (!paidContent || (archivedIssues != null && archivedIssues.contains(issue))
                    || transactions.covers(issue.getId())) {
                filteredIssues.add(issue);
            }
        }
    }

    public List<IssueModel> getFilteredIssues() {
        // The live list is returned; the next apply changes it in place.
        return filteredIssues;
    }
}
