/*
 * Shows one user's profile, found either by an "objectId" intent extra or by the "username" query
 * parameter of the intent's data, and lets the viewer act on it. Each time the screen resumes,
 * attemptLoad queries that user, fills the views and wires the buttons for counts, follow,
 * verification and the profession, specialty and country lists. The options menu offers edit,
 * settings and log out on one's own profile and a spam report on anyone else's; reportSpam reports
 * the profile stored by the last load. Follow changes set isChanged, which onBackPressed turns
 * into RESULT_OK for the caller, and isBusy marks a report request in flight. Analytics events go
 * to both Flurry and Answers, keyed by the current user's id and the ids of their profession,
 * specialty and country.
 */
package com.dranonex.dranonex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile screen whose layout is set in onCreate and whose content is filled asynchronously by
 * attemptLoad on every resume.
 */
public class UserDetailActivity extends MyActivity {

    /**
     * True while reportSpam waits on the server; onBackPressed sets no explicit result while it is
     * true.
     */
    private Boolean isBusy = false;
    /**
     * Set to true after any follow or unfollow succeeds and never reset, so following and then
     * unfollowing still counts as a change.
     */
    private Boolean isChanged = false;
    /**
     * Baseline for isChanged; it stays false, so any successful follow change yields RESULT_OK on
     * back.
     */
    private Boolean initialState = false;

    // The profile loaded last, the target of a spam report.
    private ParseUser loadedUser;

    /**
     * Logs a profile-view event before setting the layout; reading the current user's profession,
     * specialty and country ids requires all three pointers to be set on that user.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The same four keys are sent to Flurry here and to Answers below, so both services get
        // identical dimensions for this event.
        Map<String, String> dimensions = new HashMap();
        dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
        dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());

        FlurryAgent.logEvent("The user is checking a profile", dimensions);

        Answers.getInstance().logCustom(new CustomEvent("The user is checking a profile")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

        // The views are only inflated here; their content comes from attemptLoad, which onResume
        // calls after this.
        setContentView(R.layout.activity_user_detail);
    }

    /**
     * Shows or hides menu items by comparing the viewed profile with the current user; the first
     * three items appear only on one's own profile and the fourth only on someone else's.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.user_detail, menu);

        String objectId = "";

        // An "objectId" extra wins; without it the screen was opened from a link and the
        // "username" query parameter identifies the user.
        if (getIntent().getStringExtra("objectId") != null) {
            objectId = getIntent().getStringExtra("objectId");
        } else
            objectId = getIntent().getData().getQueryParameter("username");

        Boolean isMyself;

        // The comparison follows the kind of identifier: an object id against the current user's
        // object id, a username against the current username; for example a link whose username
        // equals the current username counts as one's own profile.
        if (getIntent().getStringExtra("objectId") != null)
            isMyself = objectId.equals(ParseUser.getCurrentUser().getObjectId());
        else
            isMyself = objectId.equals(ParseUser.getCurrentUser().getUsername());

        // Items are addressed by position, so this depends on the order of items in the
        // user_detail menu resource.
        menu.getItem(0).setVisible(isMyself);
        menu.getItem(1).setVisible(isMyself);
        menu.getItem(2).setVisible(isMyself);
        menu.getItem(3).setVisible(!isMyself);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Opens the editor for the current user; the changes show when this screen resumes and
            // attemptLoad runs again.
            case (R.id.edit_user): {

                Intent intent = new Intent(this, UserEditActivity.class);
                startActivity(intent);

                return true;
            }

            // Asks for confirmation first; only the positive button calls reportSpam.
            case (R.id.report_spam): {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.A9HCKPI9G);

                builder.setPositiveButton(R.string.A7BI1MHHN, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        reportSpam();
                    }
                });

                // The negative button does nothing beyond the dialog's own dismissal.
                builder.setNegativeButton(R.string.ABMMP1RKM, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                builder.create().show();

                return true;
            }

            case (R.id.settings): {

                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);

                return true;
            }

            // Logs the event first, while the current user's fields can still be read, then clears
            // stored credentials and unlinks the installation before logging out.
            case (R.id.log_out): {

                Map<String, String> dimensions = new HashMap();
                dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
                dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());

                FlurryAgent.logEvent("The user has log out", dimensions);

                Answers.getInstance().logCustom(new CustomEvent("The user has log out")
                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

                SharedPreferences sharedPreferences = getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);

                // Stored credentials are removed only when both keys exist; if just one is
                // present, neither is removed.
                if (sharedPreferences.contains("username") && sharedPreferences.contains("password")) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("username");
                    editor.remove("password");
                    editor.apply();
                }

                // Detaches the user from this device's installation; logOut runs only in the save
                // callback, so this save is issued while the session still exists.
                ParseInstallation.getCurrentInstallation().remove("user");
                ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {

                    // Runs whether or not the save failed, since e is not checked, so a failed
                    // installation save still logs the user out.
                    public void done(ParseException e) {

                        ParseUser.logOut();

                        Intent intent = new Intent(UserDetailActivity.this, LoginActivity.class);
                        startActivity(intent);

                        // Other screens listening for "LOG_OUT" through the local broadcast
                        // manager can close themselves.
                        LocalBroadcastManager.getInstance(UserDetailActivity.this).sendBroadcast(new Intent("LOG_OUT"));

                        UserDetailActivity.this.finish();

                        // Called right after finish so the exit uses the back transition
                        // animation.
                        UserDetailActivity.this.overridePendingTransition(R.anim.transition_back_in, R.anim.transition_back_out);
                    }
                });

                return true;
            }

            default: {

                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Reloads the profile on every resume, so edits made in other screens, such as
     * UserEditActivity, show up when returning.
     */
    protected void onResume() {

        super.onResume();

        attemptLoad();
    }

    /**
     * Returns RESULT_OK when a follow change happened and RESULT_CANCELED otherwise, so the caller
     * knows whether to refresh.
     */
    public void onBackPressed() {

        if (!isBusy) {

            // With initialState false, this is true exactly when isChanged has been set by a
            // successful follow or unfollow.
            if (!isChanged.equals(initialState)) {

                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {

                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        }

        // Called after the result is set, since it finishes the screen.
        super.onBackPressed();
    }

    /**
     * Queries the profile with its profession, specialty, country and state pointers included,
     * then fills every view and rebinds every click listener inside the callback.
     */
    public void attemptLoad() {

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.include("profession");
        userQuery.include("specialty");
        userQuery.include("country");
        userQuery.include("state");
        // Chooses the field and value together: with an "objectId" extra it matches objectId,
        // otherwise it matches username against the link's query parameter.
        userQuery.whereEqualTo(getIntent().getStringExtra("objectId") != null ? "objectId" : "username", getIntent().getStringExtra("objectId") != null ? getIntent().getStringExtra("objectId") : getIntent().getData().getQueryParameter("username"));
        // With CACHE_THEN_NETWORK the callback can run twice, first with cached data and then with
        // server data, so everything below must tolerate being applied again.
        userQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        userQuery.getFirstInBackground(new GetCallback<ParseUser>() {

            public void done(final ParseUser userObject, ParseException e) {

                // On error nothing is updated, so the views keep whatever an earlier run placed in
                // them.
                if (e == null) {

                    // Kept for reportSpam, which uses it as the report target.
                    loadedUser = userObject;

                    ParseImageView profilePicture = (ParseImageView) findViewById(R.id.profile_photo);
                    ParseFile profilePictureFile = userObject.getParseFile("profilePicture");
                    // Without a stored picture the view is left as it is; the load callback does
                    // nothing with the returned bytes.
                    if (profilePictureFile != null) {

                        profilePicture.setParseFile(profilePictureFile);
                        profilePicture.loadInBackground(new GetDataCallback() {

                            public void done(byte[] data, ParseException e) {

                            }
                        });
                    }

                    ImageView verifiedUserIV = (ImageView) findViewById(R.id.iv_verified_user);
                    // The badge icon and its text share the isVerified flag; INVISIBLE keeps their
                    // space in the layout.
                    verifiedUserIV.setVisibility(userObject.getBoolean("isVerified") ? View.VISIBLE : View.INVISIBLE);

                    TextView verifiedUserTV = (TextView) findViewById(R.id.tv_verified_user);
                    verifiedUserTV.setVisibility(userObject.getBoolean("isVerified") ? View.VISIBLE : View.INVISIBLE);

                    TextView username = (TextView) findViewById(R.id.username);
                    // The handle is shown with a leading "@", for example "@name" for username
                    // "name".
                    username.setText("@" + userObject.getString("username"));

                    TextView fullName = (TextView) findViewById(R.id.full_name);
                    fullName.setText("".equals(userObject.getString("fullName")) ? "" : userObject.getString("fullName"));

                    TextView biography = (TextView) findViewById(R.id.biography);
                    biography.setText(userObject.getString("biography"));
                    // An empty biography is hidden with GONE, so it takes no space.
                    biography.setVisibility(userObject.getString("biography").equals("") ? View.GONE : View.VISIBLE);

                    Button totalPhotos = (Button) findViewById(R.id.total_photos);
                    // Each counter button shows its number and opens a list screen for this user,
                    // passing the loaded user's objectId.
                    totalPhotos.setText(userObject.getNumber("totalPhotos").toString());
                    totalPhotos.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View buttonView) {

                            Intent intent = new Intent(buttonView.getContext(), PhotoListUserActivity.class);
                            intent.putExtra("objectId", userObject.getObjectId());

                            startActivity(intent);
                        }
                    });

                    Button totalFollowing = (Button) findViewById(R.id.total_following);
                    totalFollowing.setText(userObject.getNumber("totalFollowing").toString());
                    totalFollowing.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View buttonView) {

                            Intent intent = new Intent(buttonView.getContext(), UserListFollowingActivity.class);
                            intent.putExtra("objectId", userObject.getObjectId());

                            startActivity(intent);
                        }
                    });

                    // Declared final because the follow and unfollow callbacks below change its
                    // text to keep the follower count in step.
                    final Button totalFollowers = (Button) findViewById(R.id.total_followers);
                    totalFollowers.setText(userObject.getNumber("totalFollowers").toString());
                    totalFollowers.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View buttonView) {

                            Intent intent = new Intent(buttonView.getContext(), UserListFollowersActivity.class);
                            intent.putExtra("objectId", userObject.getObjectId());

                            startActivity(intent);
                        }
                    });

                    // Asks for confirmation, then calls the cloud function; its visibility is set
                    // further down depending on whose profile this is.
                    final Button becomeVerified = (Button) findViewById(R.id.button_become_verified);
                    becomeVerified.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View buttonView) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(UserDetailActivity.this);
                            builder.setTitle(R.string.AGHK9EMPN);

                            builder.setPositiveButton(R.string.A7BI1MHHN, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    // Disabled until the cloud call returns, so the request cannot
                                    // be sent twice at once.
                                    becomeVerified.setEnabled(false);

                                    // Calls the "verifyProfile" cloud function with no parameters;
                                    // the result object is not used, only success or failure.
                                    ParseCloud.callFunctionInBackground("verifyProfile", new HashMap<String, Object>(), new FunctionCallback<Object>() {

                                        public void done(Object objects, ParseException e) {

                                            becomeVerified.setEnabled(true);

                                            if (e == null) {

                                                // Skips the dialog when the screen is already
                                                // finishing, since a dialog needs a live window.
                                                if (!UserDetailActivity.this.isFinishing()) {

                                                    new AlertDialog.Builder(UserDetailActivity.this)
                                                            .setIcon(R.drawable.ic_done)
                                                            .setTitle(R.string.A26C59UE4)
                                                            .setMessage(R.string.ADPN56FAN)
                                                            .show();
                                                }

                                                Map<String, String> dimensions = new HashMap();
                                                dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
                                                dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                                                dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                                                dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());

                                                FlurryAgent.logEvent("The user has started the verify profile process", dimensions);

                                                Answers.getInstance().logCustom(new CustomEvent("The user has started the verify profile process")
                                                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                                                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                                                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                                                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
                                            } else {

                                                if (!UserDetailActivity.this.isFinishing()) {

                                                    new AlertDialog.Builder(UserDetailActivity.this)
                                                            .setIcon(R.drawable.ic_error)
                                                            .setTitle(R.string.AMCE5BQOR)
                                                            .setMessage(R.string.AVBQXCVN9)
                                                            .show();
                                                }
                                            }
                                        }
                                    });
                                }
                            });

                            builder.setNegativeButton(R.string.ABMMP1RKM, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                            builder.create().show();
                        }
                    });

                    // The selected state stands for "following"; each tap flips it at once and
                    // disables the button until the server answers, then restores it on failure.
                    final Button personAddButton = (Button) findViewById(R.id.button_person_add);
                    personAddButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View buttonView) {

                            // Unfollow path: looks up every follow row from the current user to
                            // this user and deletes them all.
                            if (personAddButton.isSelected()) {

                                personAddButton.setSelected(false);
                                personAddButton.setEnabled(false);

                                ParseQuery<ParseObject> activityQuery = ParseQuery.getQuery("Activity");
                                activityQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                                activityQuery.whereEqualTo("toUser", userObject);
                                activityQuery.whereEqualTo("type", "follow");
                                activityQuery.findInBackground(new FindCallback<ParseObject>() {

                                    public void done(List<ParseObject> activityList, ParseException e) {

                                        // Re-enabled here and disabled again below only if rows
                                        // must be deleted, so a second request is not started
                                        // meanwhile.
                                        personAddButton.setEnabled(true);

                                        if (e == null) {

                                            // With no rows found the button stays unselected and
                                            // the count is not changed.
                                            if (!activityList.isEmpty()) {

                                                personAddButton.setEnabled(false);

                                                // All matching rows are deleted in one call, so
                                                // duplicate follow rows are removed together.
                                                ParseObject.deleteAllInBackground(activityList, new DeleteCallback() {

                                                    public void done(ParseException e) {

                                                        personAddButton.setEnabled(true);

                                                        if (e == null) {

                                                            isChanged = true;

                                                            // Works from the text shown: "12" becomes "11". The
                                                            // text must hold a plain integer or parseInt throws.
                                                            totalFollowers.setText(Integer.toString(Integer.parseInt(totalFollowers.getText().toString()) - 1));
                                                        } else {

                                                            // Restores the selected state because the follow
                                                            // rows still exist.
                                                            personAddButton.setSelected(true);
                                                        }
                                                    }
                                                });
                                            }
                                        } else {

                                            personAddButton.setSelected(true);
                                        }
                                    }
                                });
                            } else {

                                // Follow path: saves one Activity row of type "follow" from the
                                // current user to this user.
                                personAddButton.setSelected(true);
                                personAddButton.setEnabled(false);

                                ParseObject activity = new ParseObject("Activity");
                                activity.put("fromUser", ParseUser.getCurrentUser());
                                // Stores a pointer built from the objectId alone, without sending
                                // the whole loaded user object.
                                activity.put("toUser", ParseObject.createWithoutData("_User", userObject.getObjectId()));
                                activity.put("type", "follow");
                                activity.saveInBackground(new SaveCallback() {

                                    public void done(ParseException e) {

                                        personAddButton.setEnabled(true);

                                        if (e == null) {

                                            Map<String, String> dimensions = new HashMap();
                                            dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
                                            dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                                            dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                                            dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());

                                            FlurryAgent.logEvent("The user has started following an user from profile view", dimensions);

                                            Answers.getInstance().logCustom(new CustomEvent("The user has started following an user from profile view")
                                                    .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                                                    .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                                                    .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                                                    .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

                                            // Marks a change so onBackPressed returns RESULT_OK.
                                            isChanged = true;

                                            // Adds one to the shown count, for example "12"
                                            // becomes "13", without reloading the user.
                                            totalFollowers.setText(Integer.toString(Integer.parseInt(totalFollowers.getText().toString()) + 1));
                                        } else {

                                            // The save failed, so the button goes back to not
                                            // following.
                                            personAddButton.setSelected(false);
                                        }
                                    }
                                });
                            }
                        }
                    });

                    // On someone else's profile the verify button is hidden and the follow button
                    // shown, and its initial state comes from a query for an existing follow row.
                    if (!userObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {

                        becomeVerified.setVisibility(View.GONE);
                        personAddButton.setVisibility(View.VISIBLE);

                        ParseQuery<ParseObject> activityQuery = ParseQuery.getQuery("Activity");
                        activityQuery.include("fromUser");
                        activityQuery.include("toUser");
                        activityQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                        activityQuery.whereEqualTo("toUser", userObject);
                        activityQuery.whereEqualTo("type", "follow");
                        // Reads from the cache first only when a cached result exists; otherwise
                        // it goes straight to the network.
                        activityQuery.setCachePolicy(activityQuery.hasCachedResult() ? ParseQuery.CachePolicy.CACHE_THEN_NETWORK : ParseQuery.CachePolicy.NETWORK_ONLY);
                        activityQuery.getFirstInBackground(new GetCallback<ParseObject>() {

                            public void done(ParseObject activity, ParseException e) {

                                // Found means following; OBJECT_NOT_FOUND means not following; any
                                // other error disables the button because the state is unknown.
                                if (e == null) {

                                    personAddButton.setSelected(true);
                                } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {

                                    personAddButton.setSelected(false);
                                } else {

                                    personAddButton.setEnabled(false);
                                }
                            }
                        });
                    } else {

                        // On one's own profile there is no follow button, and the verify button
                        // shows only while the user is not yet verified.
                        becomeVerified.setVisibility(userObject.getBoolean("isVerified") ? View.GONE : View.VISIBLE);
                        personAddButton.setVisibility(View.GONE);
                    }

                    TextView profession = (TextView) findViewById(R.id.profession);
                    final ParseObject professionObject = userObject.getParseObject("profession");
                    // Shows "--" without a profession, otherwise the "displayName" JSON array
                    // passed through ParseJSONArrayLocaleToString.
                    profession.setText(professionObject == null ? "--" : (new ParseJSONArrayLocaleToString()).getString(professionObject.getJSONArray("displayName")));

                    ImageButton groupProfession = (ImageButton) findViewById(R.id.icon_group_profession);
                    groupProfession.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View buttonView) {

                            // The icon stays clickable but does nothing when the profile has no
                            // profession.
                            if (professionObject != null) {

                                Intent intent = new Intent(buttonView.getContext(), UserListProfessionActivity.class);
                                intent.putExtra("objectId", professionObject.getObjectId());

                                startActivity(intent);
                            }
                        }
                    });

                    TextView specialty = (TextView) findViewById(R.id.specialty);
                    final ParseObject specialtyObject = userObject.getParseObject("specialty");
                    // Same handling as profession: "--" when absent, otherwise the "displayName"
                    // array passed through ParseJSONArrayLocaleToString.
                    specialty.setText(specialtyObject == null ? "--" : (new ParseJSONArrayLocaleToString()).getString(specialtyObject.getJSONArray("displayName")));

                    ImageButton groupSpecialty = (ImageButton) findViewById(R.id.icon_group_specialty);
                    groupSpecialty.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View buttonView) {

                            // Opens the specialty list only when a specialty is set.
                            if (specialtyObject != null) {

                                Intent intent = new Intent(buttonView.getContext(), UserListSpecialtyActivity.class);
                                intent.putExtra("objectId", specialtyObject.getObjectId());

                                startActivity(intent);
                            }
                        }
                    });

                    TextView company = (TextView) findViewById(R.id.company);
                    // An empty company string shows as "--"; the field must exist, because equals
                    // is called on the value.
                    company.setText(userObject.getString("company").equals("") ? "--" : userObject.getString("company"));

                    TextView country = (TextView) findViewById(R.id.country);
                    final ParseObject countryObject = userObject.getParseObject("country");
                    final ParseObject stateObject = userObject.getParseObject("state");
                    // Shows "--" without a country, the country's short name alone without a
                    // state, or both joined as "Country, State" when a state is set.
                    String countryText = countryObject == null ? "--" : (stateObject == null ? countryObject.getString("displayNameShort") : countryObject.getString("displayNameShort") + ", " + stateObject.getString("displayNameShort"));
                    country.setText(countryText);

                    ImageButton groupCountry = (ImageButton) findViewById(R.id.icon_group_country);
                    groupCountry.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View buttonView) {

                            // Opens the country list only when a country is set; the state plays
                            // no part in it.
                            if (countryObject != null) {

                                Intent intent = new Intent(buttonView.getContext(), UserListCountryActivity.class);
                                intent.putExtra("objectId", countryObject.getObjectId());

                                startActivity(intent);
                            }
                        }
                    });

                    TextView website = (TextView) findViewById(R.id.website);
                    // An empty website string shows as "--", as for company.
                    website.setText(userObject.getString("website").equals("") ? "--" : userObject.getString("website"));
                }
            }
        });
    }

    /**
     * Files at most one spam report per reporter and target. It first looks for an existing
     * "report" row. If one is found, a warning is shown and nothing is saved. Only code 101 (not
     * found) leads to creating the row. The target is the loaded profile.
     */
    public void reportSpam() {

        // Marks the screen busy for the lookup; the flag is cleared in each callback.
        isBusy = true;

        ParseQuery<ParseObject> activityQuery = ParseQuery.getQuery("Activity");
        activityQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
        // Uses loadedUser from the last attemptLoad, so the report targets the profile currently
        // shown.
        activityQuery.whereEqualTo("toUser", loadedUser);
        activityQuery.whereEqualTo("type", "report");
        activityQuery.getFirstInBackground(new GetCallback<ParseObject>() {

            public void done(ParseObject activity, ParseException e) {

                // Cleared before branching; the not-found branch sets it again for the save.
                isBusy = false;

                if (e == null) {

                    // An existing report only triggers a warning dialog, skipped if the screen is
                    // finishing.
                    if (!UserDetailActivity.this.isFinishing()) {

                        new AlertDialog.Builder(UserDetailActivity.this)
                                .setIcon(R.drawable.ic_warning)
                                .setTitle(R.string.AIEPFMS92)
                                .setMessage(R.string.A9FXYIFTP)
                                .show();
                    }
                } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {

                    // Busy again for the duration of the save request.
                    isBusy = true;

                    ParseObject reportActivity = new ParseObject("Activity");
                    reportActivity.put("fromUser", ParseUser.getCurrentUser());
                    reportActivity.put("toUser", loadedUser);
                    reportActivity.put("type", "report");
                    reportActivity.saveInBackground(new SaveCallback() {

                        public void done(ParseException e) {

                            isBusy = false;

                            // Logs the report to both analytics services only when the save
                            // succeeded, then confirms with a dialog that has an empty title.
                            if (e == null) {

                                Map<String, String> dimensions = new HashMap();
                                dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
                                dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                                dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                                dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());

                                FlurryAgent.logEvent("The user has reported an user", dimensions);

                                Answers.getInstance().logCustom(new CustomEvent("The user has reported an user")
                                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

                                if (!UserDetailActivity.this.isFinishing()) {

                                    new AlertDialog.Builder(UserDetailActivity.this)
                                            .setIcon(R.drawable.ic_done)
                                            .setTitle("")
                                            .setMessage(R.string.ALXW4YILH)
                                            .show();
                                }
                            } else {

                                if (!UserDetailActivity.this.isFinishing()) {

                                    // The message is looked up by name as "e" plus the error code,
                                    // with negative codes clamped to 0, so code 100 reads the
                                    // string resource "e100" and code -1 reads "e0".
                                    new AlertDialog.Builder(UserDetailActivity.this)
                                            .setIcon(R.drawable.ic_error)
                                            .setTitle(R.string.AMCE5BQOR)
                                            .setMessage(getString(getApplicationContext().getResources().getIdentifier("e" + String.valueOf(e.getCode() < 0 ? 0 : e.getCode()), "string", getPackageName())))
                                            .show();
                                }
                            }
                        }
                    });
                } else {

                    // Any lookup error other than not-found stops here and shows the code's
                    // message without saving a report.
                    if (!UserDetailActivity.this.isFinishing()) {

                        // Uses the same "e" plus code lookup as the save failure above, for
                        // example code 124 reads "e124".
                        new AlertDialog.Builder(UserDetailActivity.this)
                                .setIcon(R.drawable.ic_error)
                                .setTitle(R.string.AMCE5BQOR)
                                .setMessage(getString(getApplicationContext().getResources().getIdentifier("e" + String.valueOf(e.getCode() < 0 ? 0 : e.getCode()), "string", getPackageName())))
                                .show();
                    }
                }
            }
        });
    }
}
