package com.dranonex.dranonex;

import android.app.Activity;
import android.os.Bundle;

import com.parse.Parse;

/**
 * Initialises Parse from the settings in the app's resources and tracks whether one of the app's
 * screens is started (visible).
 */
public class Application extends android.app.Application {

    /**
     * Number of the app's screens currently started. A screen paused while the next one (e.g.
     * OpenUriActivity) is created still counts until it is stopped.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * True while one of the app's screens is started.
     */
    public boolean isInForeground() {
        return startedActivities > 0;
    }
}
