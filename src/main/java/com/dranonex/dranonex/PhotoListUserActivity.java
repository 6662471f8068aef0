/*
 * Hosts the list of one user's photos, copying the "objectId" extra from its intent into a new
 * PhotoListUserFragment's arguments. Each time the activity starts it logs a profile-view event
 * with the current user's id, profession, specialty and country to two analytics libraries.
 */
package com.dranonex.dranonex;

import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class PhotoListUserActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        // The fragment is added only on first creation; after a configuration change the fragment
        // manager restores it, and adding another would stack a second list in the container.
        if (null == savedInstanceState) {
            Bundle args = new Bundle();
            // PhotoListUserAdapter reads this same "objectId" key from the fragment's arguments.
            args.putString("objectId", getIntent().getStringExtra("objectId"));
            PhotoListUserFragment photoListUserFragment = new PhotoListUserFragment();
            photoListUserFragment.setArguments(args);

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, photoListUserFragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() runs after the default back handling has already been done by super.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Map<String, String> parameters = new HashMap<String, String>();
        // onStart runs on every return to the foreground, so the event is logged again each time
        // the activity becomes visible, not only on creation.
        parameters.put("user", ParseUser.getCurrentUser().getObjectId());
        parameters.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        parameters.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        parameters.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());

        // The same event name and values go to both libraries.
        FlurryAgent.logEvent("The user wants to see the photo list from profile view", parameters);

        // Crashlytics Library//
        Answers.getInstance().logCustom(new CustomEvent("The user wants to see the photo list from profile view")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
