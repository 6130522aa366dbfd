/*
 * A bound service that creates one set of sign-in providers in onCreate. It returns the same
 * binder, which holds that set, to every client that binds.
 */
package com.ralsavia.reader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralsavia.reader.social.SocialProviders;

/**
 * Bound service that keeps the sign-in providers alive for the activities using them.
 */
public class SocialService extends Service {

    private SocialServiceBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new SocialServiceBinder(new SocialProviders());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
