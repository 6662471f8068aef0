/*
 * Builds a settings screen for the logged-in user: it shows flags and language choices read from
 * the current user and the current installation, and writes each change back with a background
 * save. Email flags and languages live on the user; the comment, follower and favorite push flags
 * live on the installation, so they apply to this device only. Almost every action, and each start
 * of the screen, first logs an analytics event to both Flurry and Answers with the user's id and
 * the object ids of the profession, specialty and country pointers. Language changes go through
 * two picker screens opened for a result, and onActivityResult applies what they return. The code
 * expects a logged-in user whose profession, specialty and country pointers are all set, because
 * every event reads them.
 */
package com.dranonex.dranonex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Each control is wired in onCreate, and its listener talks straight to the shared current
 * ParseUser or ParseInstallation, so no local copy of the settings is kept.
 */
public class SettingsActivity extends MyActivity {

    /**
     * Request codes tell onActivityResult which picker is returning; the two values must stay
     * distinct or one picker's result would be applied to the other field.
     */
    static final int REQUEST_SELECT_PREFERRED_LANGUAGE = 1;
    static final int REQUEST_SELECT_TRANSLATION_LANGUAGE = 2;

    /**
     * View references are filled in onCreate and later read by listeners and by onActivityResult.
     */
    private Button clearCacheButton;
    private CheckBox emailNotificationsCheckBox;
    private CheckBox emailNewsletterCheckBox;
    private CheckBox commentsCheckBox;
    private CheckBox followersCheckBox;
    private CheckBox favoritesCheckBox;
    /**
     * These EditTexts act as tap targets showing a language name; their click listeners are
     * attached only after the current value loads, so until then a tap does nothing.
     */
    private EditText preferredLanguage;
    private EditText translationLanguage;
    private Button goToWebButton;
    private Button termsOfServiceButton;
    private Button privacyPolicyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before any findViewById below, or every lookup would return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        clearCacheButton = (Button) findViewById(R.id.clear_cache_button);
        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the cache asks for confirmation first; the dialog is built from the
                // clicked view's context.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.AZVDYYGNH);
                builder.setMessage(R.string.A1D8MB3IX);
                builder.setPositiveButton(R.string.A7BI1MHHN, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Same four attributes as every other event here, in the same order, so
                        // the Flurry and Answers reports line up field for field.
                        Map<String, String> flurryParams = new HashMap<String, String>();
                        flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
                        flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                        flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                        flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                        FlurryAgent.logEvent("The user has cleared cached results", flurryParams);
                        Answers.getInstance().logCustom(new CustomEvent("The user has cleared cached results")
                                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                        // Runs only on the positive button, and only after both events are logged;
                        // it empties the Parse query result cache stored on the device.
                        ParseQuery.clearAllCachedResults();
                    }
                });
                // The negative button has an empty handler, so choosing it just dismisses the
                // dialog and changes nothing.
                builder.setNegativeButton(R.string.ABMMP1RKM, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
                builder.create().show();
            }
        });

        emailNotificationsCheckBox = (CheckBox) findViewById(R.id.email_notifications_checkBox);
        // The initial state comes from the user's emailNotifications field; Parse getBoolean
        // yields false for a missing key, so an unset field shows as unchecked.
        emailNotificationsCheckBox.setChecked(ParseUser.getCurrentUser().getBoolean("emailNotifications"));
        emailNotificationsCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
                flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user has modified the email notifications", flurryParams);
                Answers.getInstance().logCustom(new CustomEvent("The user has modified the email notifications")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                // A CheckBox toggles itself before its click listener runs, so isChecked() here
                // already holds the new state; for example, tapping an unchecked box stores true.
                ParseUser.getCurrentUser().put("emailNotifications", emailNotificationsCheckBox.isChecked());
                // The save runs in the background with no callback, so a failed save is not
                // reported and the box stays in its new state.
                ParseUser.getCurrentUser().saveInBackground();
            }
        });

        emailNewsletterCheckBox = (CheckBox) findViewById(R.id.email_newsletter_checkBox);
        // The newsletter box is bound to the user's isSubscribed field rather than to a field
        // named after the newsletter.
        emailNewsletterCheckBox.setChecked(ParseUser.getCurrentUser().getBoolean("isSubscribed"));
        emailNewsletterCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
                flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                // Logged under the same event name as the email notifications box, so analytics
                // cannot tell the two toggles apart.
                FlurryAgent.logEvent("The user has modified the email notifications", flurryParams);
                Answers.getInstance().logCustom(new CustomEvent("The user has modified the email notifications")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                ParseUser.getCurrentUser().put("isSubscribed", emailNewsletterCheckBox.isChecked());
                ParseUser.getCurrentUser().saveInBackground();
            }
        });

        preferredLanguage = (EditText) findViewById(R.id.preferred_language);
        // The preferredLanguage pointer may hold only an id, so it is fetched in the background
        // when its data is not yet loaded, and displayName is read in the callback.
        ParseUser.getCurrentUser().getParseObject("preferredLanguage").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject preferredLanguageObject, ParseException e) {
                // On error the field stays empty and gets no click listener, so the picker cannot
                // be opened from this screen visit.
                if (e == null) {
                    preferredLanguage.setText(preferredLanguageObject.getString("displayName"));
                    // Attaching the listener only after a successful load keeps the user from
                    // opening the picker before the current value is shown.
                    preferredLanguage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(SettingsActivity.this, PreferredLanguageActivity.class);
                            // The picker's choice comes back through onActivityResult under
                            // REQUEST_SELECT_PREFERRED_LANGUAGE.
                            startActivityForResult(intent, REQUEST_SELECT_PREFERRED_LANGUAGE);
                        }
                    });
                }
            }
        });

        commentsCheckBox = (CheckBox) findViewById(R.id.comments_checkBox);
        // The push flags are read from the installation, not the user, so another device logged in
        // as the same user keeps its own settings.
        commentsCheckBox.setChecked(ParseInstallation.getCurrentInstallation().getBoolean("comments"));
        commentsCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
                flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user has modified the push notifications", flurryParams);
                Answers.getInstance().logCustom(new CustomEvent("The user has modified the push notifications")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                // Stored under the installation's comments key; the value is the already-toggled
                // state, as with the email boxes.
                ParseInstallation.getCurrentInstallation().put("comments",commentsCheckBox.isChecked());
                ParseInstallation.getCurrentInstallation().saveInBackground();
            }
        });


        followersCheckBox = (CheckBox) findViewById(R.id.followers_checkBox);
        followersCheckBox.setChecked(ParseInstallation.getCurrentInstallation().getBoolean("followers"));
        followersCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
                flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user has modified the push notifications", flurryParams);
                Answers.getInstance().logCustom(new CustomEvent("The user has modified the push notifications")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                // Same pattern for the followers key on the installation.
                ParseInstallation.getCurrentInstallation().put("followers",followersCheckBox.isChecked());
                ParseInstallation.getCurrentInstallation().saveInBackground();
            }
        });


        favoritesCheckBox = (CheckBox) findViewById(R.id.favorites_checkBox);
        // The favorites box is bound to the installation's likes key, so code that reads this
        // setting elsewhere has to use likes.
        favoritesCheckBox.setChecked(ParseInstallation.getCurrentInstallation().getBoolean("likes"));
        favoritesCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
                flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user has modified the push notifications", flurryParams);
                Answers.getInstance().logCustom(new CustomEvent("The user has modified the push notifications")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                ParseInstallation.getCurrentInstallation().put("likes",favoritesCheckBox.isChecked());
                ParseInstallation.getCurrentInstallation().saveInBackground();
            }
        });

        // The user stores only a translation-language key; the text to display is resolved on the
        // server.
        translationLanguage = (EditText) findViewById(R.id.translation_language);
        final HashMap<String, Object> paramsGetLang = new HashMap<String, Object>();
        // The key goes to the cloud function as keyLang; for a user whose translationLanguage is
        // "fr", the function is called with keyLang = "fr" and its String result is shown.
        paramsGetLang.put("keyLang", ParseUser.getCurrentUser().getString("translationLanguage"));
        // The callback runs after the network call, so the field stays blank until it returns.
        ParseCloud.callFunctionInBackground("Translator.getLang", paramsGetLang, new FunctionCallback<String>() {
            @Override
            public void done(String value, ParseException e) {
                // As with the preferred language, a failed call leaves the field empty and
                // unclickable.
                if (e == null) {
                    translationLanguage.setText(value);
                    translationLanguage.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(SettingsActivity.this, TranslationLanguageActivity.class);
                            // The chosen key and its display text come back through
                            // onActivityResult under REQUEST_SELECT_TRANSLATION_LANGUAGE.
                            startActivityForResult(intent, REQUEST_SELECT_TRANSLATION_LANGUAGE);
                        }
                    });
                }
            }
        });

        goToWebButton = (Button) findViewById(R.id.go_to_web_button);
        goToWebButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
                flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user wants to check the website", flurryParams);
                Answers.getInstance().logCustom(new CustomEvent("The user wants to check the website")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                // ACTION_VIEW with an http URI hands the address to whichever installed app
                // handles web links, usually a browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.app-site.example"));
                startActivity(i);
            }
        });

        termsOfServiceButton = (Button) findViewById(R.id.terms_of_service_button);
        termsOfServiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
                flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user wants to check the terms of service", flurryParams);
                Answers.getInstance().logCustom(new CustomEvent("The user wants to check the terms of service")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The path includes a language segment from CurrentLanguage; if getLanguage()
                // returns "es", the path becomes legal/es/terms-of-service.html, so a language
                // missing on the site leads to a missing page.
                i.setData(Uri.parse("http://www.app-site.example/legal/" + new CurrentLanguage().getLanguage() + "/terms-of-service.html"));
                startActivity(i);
            }
        });

        privacyPolicyButton = (Button) findViewById(R.id.privacy_policy_button);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
                flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                FlurryAgent.logEvent("The user wants to check the privacy policy", flurryParams);
                Answers.getInstance().logCustom(new CustomEvent("The user wants to check the privacy policy")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Built the same way as the terms of service link, with privacy-policy.html as the
                // last path segment.
                i.setData(Uri.parse("http://www.app-site.example/legal/" + new CurrentLanguage().getLanguage() + "/privacy-policy.html"));
                startActivity(i);
            }
        });

    }

    /**
     * Pressing back reports RESULT_CANCELED to the caller, so the screen that opened settings gets
     * no changed data from here; every change was already saved directly.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Intent returnIntent = new Intent();
        // setResult is called after super.onBackPressed(), which already begins finishing the
        // activity.
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * onStart runs each time the screen becomes visible again, including on return from a language
     * picker or the browser, so the "checking his settings" event can be logged several times in
     * one visit.
     */
    protected void onStart() {
        super.onStart();
        System.out.println("onStart");
        Map<String, String> flurryParams = new HashMap<String, String>();
        flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
        flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("The user is checking his settings", flurryParams);
        Answers.getInstance().logCustom(new CustomEvent("The user is checking his settings")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
    }

    /**
     * Dispatches on the request code to find which picker returned; any other code falls through
     * the switch and nothing is done.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_PREFERRED_LANGUAGE:
                // Only RESULT_OK is applied; a cancelled picker leaves the field and the stored
                // value unchanged.
                if(resultCode == RESULT_OK){
                    // The picker must return the extras displayName and objectId; the name is
                    // shown right away, without waiting for the save.
                    preferredLanguage.setText(data.getStringExtra("displayName"));
                    // createWithoutData builds a pointer to the Language object from its id
                    // without fetching it, which is why onCreate has to fetch before reading
                    // displayName.
                    ParseUser.getCurrentUser().put("preferredLanguage", ParseObject.createWithoutData("Language", data.getStringExtra("objectId")));
                    // The save is started before the event is logged and is not awaited, so the
                    // event records the change even if the save later fails.
                    ParseUser.getCurrentUser().saveInBackground();
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
                    flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                    flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                    flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                    FlurryAgent.logEvent("The user has modified the preferred language", flurryParams);
                    Answers.getInstance().logCustom(new CustomEvent("The user has modified the preferred language")
                            .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                            .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                            .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                            .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                }
                // Without this break the preferred-language case would fall into the translation
                // case and overwrite that field with this result's extras.
                break;
            case REQUEST_SELECT_TRANSLATION_LANGUAGE:
                if(resultCode == RESULT_OK){
                    // The picker returns a value extra to display and a key extra to store; the
                    // stored key is what onCreate sends to Translator.getLang on the next visit.
                    translationLanguage.setText(data.getStringExtra("value"));
                    ParseUser.getCurrentUser().put("translationLanguage", data.getStringExtra("key"));
                    // Saved in the background with no callback, as with every other change on this
                    // screen.
                    ParseUser.getCurrentUser().saveInBackground();
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("user", ParseUser.getCurrentUser().getObjectId());
                    flurryParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                    flurryParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                    flurryParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                    FlurryAgent.logEvent("The user has edited his translation language", flurryParams);
                    Answers.getInstance().logCustom(new CustomEvent("The user has edited his translation language")
                            .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                            .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                            .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                            .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                }
                // The last case ends with a break too, so a case added below it would not receive
                // this result by fall-through.
                break;
        }
    }

}
