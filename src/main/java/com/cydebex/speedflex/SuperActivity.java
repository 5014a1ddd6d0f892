/*
 * Base activity that reports its start and stop to EasyTracker and sends events, each only while
 * the analytics flag in the default shared preferences is true; a missing flag counts as false.
 */
package com.cydebex.speedflex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Base activity. Analytics start and stop only while the analytics preference flag is set, the
 * same rule SuperFragment applies to the tabs.
 */
public abstract class SuperActivity extends FragmentActivity {

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onStart, onStop and sendAnalyticsEvent, and set here because onCreate runs
        // before all of them.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is read on each call, so a change takes effect at the next start or stop.
        if (sharedPreferences.getBoolean(getString(R.string.kAnalyticsFlag), false)) {
            EasyTracker.getInstance(getApplicationContext()).activityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sharedPreferences.getBoolean(getString(R.string.kAnalyticsFlag), false)) {
            EasyTracker.getInstance(getApplicationContext()).activityStop(this);
        }
    }

    public void sendAnalyticsEvent(Context context, String category, String action, String label, Long value) {
        // A null context sends nothing. The key's name comes from the given context, but its value
        // comes from this activity's preferences.
        if (context != null && sharedPreferences.getBoolean(context.getString(R.string.kAnalyticsFlag), false)) {
            EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, action, label, value).build());
        }
    }
}
