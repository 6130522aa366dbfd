/*
 * Supplies the four bridge command types with the Tracker held by ReaderApp, through their
 * generated injectors. Each inject call builds a fresh injector around the shared TRACKER provider
 * and injects the command's members at once.
 */
package com.ralsavia.actions;

import com.ralsavia.actions.adv.SaveSettingCommand;
import com.ralsavia.actions.adv.SaveSettingCommandInjector;
import com.ralsavia.actions.tracking.AnalyticsCommand;
import com.ralsavia.actions.tracking.AnalyticsCommandInjector;
import com.ralsavia.actions.tracking.TrackActionCommand;
import com.ralsavia.actions.tracking.TrackActionCommandInjector;
import com.ralsavia.actions.tracking.TrackStateCommand;
import com.ralsavia.actions.tracking.TrackStateCommandInjector;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.tracking.Tracker;

import javax.inject.Provider;

/**
 * Fills the tracker of the bridge commands with the app's Tracker.
 */
public final class ActionsInjector {

    /**
     * Asks ReaderApp for its tracker on every get instead of caching it. A command therefore
     * receives whatever tracker the app holds at injection time.
     */
    private static final Provider<Tracker> TRACKER = new Provider<Tracker>() {
        @Override
        public Tracker get() {
            return ReaderApp.getInstance().getTracker();
        }
    };

    /**
     * The class offers only static methods, so no instances are ever created.
     */
    private ActionsInjector() {
    }

    public static void inject(SaveSettingCommand command) {
        SaveSettingCommandInjector.create(TRACKER).injectMembers(command);
    }

    public static void inject(AnalyticsCommand command) {
        AnalyticsCommandInjector.create(TRACKER).injectMembers(command);
    }

    public static void inject(TrackActionCommand command) {
        TrackActionCommandInjector.create(TRACKER).injectMembers(command);
    }

    public static void inject(TrackStateCommand command) {
        TrackStateCommandInjector.create(TRACKER).injectMembers(command);
    }
}
