/*
 * Dagger members injector for RemoteIssuesArchive: create wraps a Provider, and injectMembers
 * writes the requester field directly, so that field must stay visible within this package. The
 * provider's scoping decides whether injected archives share one client.
 */
package com.ralsavia.reader.model.archive;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills RemoteIssuesArchive.requester with a client fetched from the provider on every injection.
 * A null instance throws at once.
 */
public final class RemoteIssuesArchiveMembersInjector implements MembersInjector<RemoteIssuesArchive> {
    private final Provider<RemoteClient> requesterProvider;

    public RemoteIssuesArchiveMembersInjector(Provider<RemoteClient> requesterProvider) {
        // Only checked when assertions are enabled.
        assert requesterProvider != null;
        this.requesterProvider = requesterProvider;
    }

    public static MembersInjector<RemoteIssuesArchive> create(Provider<RemoteClient> requesterProvider) {
        return new RemoteIssuesArchiveMembersInjector(requesterProvider);
    }

    @Override
    public void injectMembers(RemoteIssuesArchive instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.requester = requesterProvider.get();
    }
}
