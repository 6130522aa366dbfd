/*
 * A Dagger MembersInjector for LocalIssuesArchive: it holds a Provider of IssueRepository and
 * writes provider.get() into the instance's issues field, throwing NullPointerException for a null
 * instance.
 */
package com.ralsavia.reader.model.archive.local;

import com.ralsavia.reader.model.issue.IssueRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IssuesArchiveInjector implements MembersInjector<LocalIssuesArchive> {
    private final Provider<IssueRepository> provider;

    public IssuesArchiveInjector(Provider<IssueRepository> provider) {
        assert provider != null;
        this.provider = provider;
    }

    public static MembersInjector<LocalIssuesArchive> create(Provider<IssueRepository> provider) {
        return new IssuesArchiveInjector(provider);
    }

    @Override
    public void injectMembers(LocalIssuesArchive instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // provider.get() is called once per injection, so whether instances share one repository
        // depends on the provider.
        instance.issues = provider.get();
    }
}
