/*
 * Keeps one process-wide Google Analytics tracker in a static field and creates it the first time
 * it is needed. getTracker and sendScreenView both go through initTracker, so callers never need a
 * separate setup call. The tracker reports uncaught exceptions and uses the persisted unique
 * identifier from AppSettings as its client id, so hits from one install share an id.
 */
package com.dalvivik.android.smarthome.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.settings.AppSettings;

import lib.common.util.log.Logger;

public class AnalyticsTracker {
    static {
        Logger.getLogger(AnalyticsTracker.class.getSimpleName(), Log.INFO);
    }

    protected static Tracker tracker;

    public static Tracker getTracker(Context context) {
        // Instantiate the tracker if it has not been done.
        initTracker(context);
        return tracker;
    }

    public static void initTracker(Context context) {
        if (tracker == null) {
            // Using the application context keeps the static tracker from holding on to an
            // activity, and the context outlives any single screen.
            context = context.getApplicationContext();
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(context.getString(R.string.google_analytics_tracker));
            tracker.enableExceptionReporting(true);

            tracker.setClientId(AppSettings.getInstance(context).getUniqueIdentifier());
        }
    }

    public static void sendScreenView(Context context, String name) {
        Tracker screenTracker = getTracker(context);
        // The screen name stays set on the shared tracker, so it also applies to later hits sent
        // through the same tracker until it is changed.
        screenTracker.setScreenName(name);
        screenTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
