/*
 * Hosts a PhotoListTagFragment for one tag, taken from the "tag" intent extra or, when that extra
 * is absent, from the "tag" query parameter of the intent's data URI.
 */
package com.dranonex.dranonex;

import android.net.Uri;
import android.os.Bundle;

public class PhotoListTagActivity extends MyActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        // Runs only on first creation; after recreation the fragment manager restores the fragment
        // it already added.
        if (savedInstanceState == null) {
            Bundle extras = new Bundle();

            String tag;
            if(getIntent().getStringExtra("tag") != null) {
                tag = getIntent().getStringExtra("tag");
            } else {
                Uri data = getIntent().getData();
                tag = data.getQueryParameter("tag");
            }
            extras.putString("tag", tag);

            PhotoListTagFragment fragment = new PhotoListTagFragment();
            fragment.setArguments(extras);

            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
