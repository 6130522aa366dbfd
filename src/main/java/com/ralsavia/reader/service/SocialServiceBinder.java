/*
 * A binder that carries one SocialProviders instance fixed at construction, so every bound client
 * reaches the same providers.
 */
package com.ralsavia.reader.service;

import android.os.Binder;

import com.ralsavia.reader.social.SocialProviders;

/**
 * Hands the bound clients of SocialService its sign-in providers.
 */
public class SocialServiceBinder extends Binder {

    private final SocialProviders providers;

    public SocialServiceBinder(SocialProviders providers) {
        this.providers = providers;
    }

    public SocialProviders getProviders() {
        return providers;
    }
}
