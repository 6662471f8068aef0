/*
 * Gates entry behind acceptance of updated terms. The user can read the terms and privacy pages in
 * a browser, tick a box that enables the accept button, or back out. Accepting stamps the Parse
 * user with the acceptance time and continues to MainActivity, carrying along any push extras this
 * screen was started with. Cancel and back both sign the user out and return to LoginActivity. The
 * button fields are set in onCreate and read later by the listeners, which only run after onCreate
 * has finished.
 */
package com.dranonex.dranonex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NewTermsActivity extends MyActivity {

    private Button acceptButton;
    private Button cancelButton;
    private CheckBox agreeCheckBox;
    private Button privacyPolicyButton;
    private Button termsOfServiceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_terms);
        termsOfServiceButton = (Button) findViewById(R.id.terms_of_service_button);
        termsOfServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both analytics services get the same event name and the same four ids: the
                // user's own, and those of the profession, specialty and country objects linked to
                // the user.
                Map<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
                dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user wants to check the terms of service", dimensions);
                Answers.getInstance().logCustom(new CustomEvent("The user wants to check the terms of service")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
                );
                // The page path contains the current language code, so with "es" it ends in
                // /legal/es/terms-of-service.html; whatever handles ACTION_VIEW for that URI opens
                // it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.medapp.example/legal/" + new CurrentLanguage().getLanguage() + "/terms-of-service.html"));
                startActivity(intent);
            }
        });
        privacyPolicyButton = (Button) findViewById(R.id.privacy_policy_button);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
                dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user wants to check the privacy policy", dimensions);
                Answers.getInstance().logCustom(new CustomEvent("The user wants to check the privacy policy")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
                );
                // Same pattern as the terms link, pointing at privacy-policy.html under the
                // language segment.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.medapp.example/legal/" + new CurrentLanguage().getLanguage() + "/privacy-policy.html"));
                startActivity(intent);
            }
        });
        agreeCheckBox = (CheckBox) findViewById(R.id.agree_checkBox);
        agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The accept button follows the checkbox on every click. acceptButton is assigned
                // further down in onCreate, but that happens before any click can arrive.
                acceptButton.setEnabled(agreeCheckBox.isChecked());
            }
        });
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
                // Stored credentials are cleared only when both keys exist; if just one of them is
                // present, neither is removed.
                if (sharedPreferences.contains("username") && sharedPreferences.contains("password")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("username");
                    editor.remove("password");
                    editor.apply();
                }
                // Removes the user from the installation record and saves it without waiting,
                // before the Parse session itself is ended.
                ParseInstallation.getCurrentInstallation().remove("user");
                ParseInstallation.getCurrentInstallation().saveInBackground();
                ParseUser.logOut();
                // Sign-out order: open LoginActivity, send LOG_OUT to local receivers, then finish
                // this screen with the backward transition.
                Intent intent = new Intent(NewTermsActivity.this, LoginActivity.class);
                startActivity(intent);
                LocalBroadcastManager.getInstance(NewTermsActivity.this).sendBroadcast(new Intent("LOG_OUT"));
                finish();
                overridePendingTransition(R.anim.transition_ss_back_in, R.anim.transition_ss_back_out);
            }
        });
        acceptButton = (Button) findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the acceptance time on the user; the save runs in the background and
                // navigation does not wait for it.
                ParseUser.getCurrentUser().put("acceptedTermsAt", new Date());
                ParseUser.getCurrentUser().saveInBackground();
                Intent intent = new Intent(NewTermsActivity.this, MainActivity.class);
                // Forwards the push details this screen received, so MainActivity gets the same
                // values that started the app. isPush falls back to false, and the string extras
                // are null when absent.
                intent.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
                intent.putExtra("type", getIntent().getStringExtra("type"));
                intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
                intent.putExtra("user", getIntent().getStringExtra("user"));
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.transition_ss_go_in, R.anim.transition_ss_go_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the same sign-out as the cancel button, so
        // leaving by back also ends the session.
        super.onBackPressed();
        SharedPreferences sharedPreferences = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("username") && sharedPreferences.contains("password")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("username");
            editor.remove("password");
            editor.apply();
        }
        ParseInstallation.getCurrentInstallation().remove("user");
        ParseInstallation.getCurrentInstallation().saveInBackground();
        ParseUser.logOut();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("LOG_OUT"));
        finish();
        overridePendingTransition(R.anim.transition_ss_back_in, R.anim.transition_ss_back_out);
    }
}
