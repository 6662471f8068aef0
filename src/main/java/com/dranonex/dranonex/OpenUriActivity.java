/*
 * Receives a link URI, checks its type query parameter, and forwards the link's type, objectId and
 * user values to the right screen before finishing itself. When Application reports the app in the
 * foreground and a user is signed in, the photo or profile detail opens directly. A foreground app
 * with no user goes to LoginActivity. Otherwise the splash screen starts. Both of those paths
 * carry the values as push extras.
 */
package com.dranonex.dranonex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseUser;

public class OpenUriActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // A link without a known type is ignored: valueOf throws on an unknown type and on a
        // missing one, since getQueryParameter returns null.
        try {
            Type.valueOf(data.getQueryParameter("type"));
        } catch (IllegalArgumentException | NullPointerException e) {
            finish();
            return;
        }
        // Foreground state comes from the Application object. Each branch below finishes this
        // activity after starting the next screen.
        if (((Application) getApplicationContext()).isInForeground()) {
            if (ParseUser.getCurrentUser() != null) {
                // The type was checked above.
                switch (Type.valueOf(data.getQueryParameter("type"))) {
                    // Photo-related types open PhotoDetailActivity with the object and user ids;
                    // profile and follow open UserDetailActivity with only the object id.
                    case photo:
                    case like:
                    case comment:
                    case notification: {
                        Intent intent = new Intent(OpenUriActivity.this, PhotoDetailActivity.class);
                        intent.putExtra("objectId", data.getQueryParameter("objectId"));
                        intent.putExtra("user", data.getQueryParameter("user"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                        break;
                    }
                    case profile:
                    case follow: {
                        Intent intent = new Intent(OpenUriActivity.this, UserDetailActivity.class);
                        intent.putExtra("objectId", data.getQueryParameter("objectId"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                        break;
                    }
                }
            } else {
                // Without a user, login gets the link values with isPush set to true, and LOG_OUT
                // is broadcast to local receivers before this screen finishes.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("isPush", true);
                intent.putExtra("type", data.getQueryParameter("type"));
                intent.putExtra("objectId", data.getQueryParameter("objectId"));
                intent.putExtra("user", data.getQueryParameter("user"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("LOG_OUT"));
                finish();
                overridePendingTransition(R.anim.transition_ss_go_in, R.anim.transition_ss_go_out);
            }
        } else {
            // When the app is not in the foreground, the splash screen receives the same extras as
            // the login path.
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.putExtra("isPush", true);
            intent.putExtra("type", data.getQueryParameter("type"));
            intent.putExtra("objectId", data.getQueryParameter("objectId"));
            intent.putExtra("user", data.getQueryParameter("user"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.transition_ss_go_in, R.anim.transition_ss_go_out);
        }
    }

    // Link types
    private enum Type {notification, follow, like, comment, photo, profile}
}
