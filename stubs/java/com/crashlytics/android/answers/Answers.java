/*
 * Stand-in for Crashlytics Answers (com.crashlytics.android.answers.Answers), an analytics
 * service whose library is not served by any registry. It only writes each event to the log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
