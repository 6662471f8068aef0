/*
 * Lets the logged-in Parse user edit their own profile. attemptLoad fetches the user together with
 * the profession, specialty, country and state objects, fills the form, and attaches the picker,
 * photo and Done listeners. Picker screens and the photo flow report back through
 * onActivityResult, which updates the visible text and the *ObjectPointer fields that the save
 * actually writes. A new picture goes from the camera or the gallery into the Adobe image editor
 * with a forced square crop, and profilePictureChanged tells attemptUpdate to upload a resized
 * JPEG before it saves the user. isBusy and the progress bar cover the asynchronous save, and the
 * open, reset and save steps each log an event to both Flurry and Answers.
 */
package com.dranonex.dranonex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserEditActivity extends MyActivity {

    /**
     * Set to true when a save starts and back to false in every save callback. While it is true,
     * onBackPressed ignores the back key, so the screen stays open until the save either finishes
     * the activity or shows an error dialog.
     */
    private Boolean isBusy = false;
    private View progressBarView;
    /**
     * Codes 1 and 2 are passed only to requestPermissions and return through
     * onRequestPermissionsResult. Codes 3 to 9 are passed to startActivityForResult and return
     * through onActivityResult, where each one selects the branch that handles that screen's
     * result.
     */
    static final int REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_SELECT_IMAGE = 4;
    static final int REQUEST_TAKE_PHOTO = 3;
    static final int REQUEST_EDIT_IMAGE = 5;
    static final int REQUEST_SELECT_PROFESSION = 6;
    static final int REQUEST_SELECT_SPECIALTY = 7;
    static final int REQUEST_SELECT_COUNTRY = 8;
    static final int REQUEST_SELECT_STATE = 9;
    /**
     * The file URI the camera app was told to write to. It is kept here, and in the saved instance
     * state, because the photo result is read from this file rather than from the returned intent.
     */
    private Uri currentPhotoUri;
    /**
     * Becomes true only when the image editor returns an image. attemptUpdate then uploads the
     * displayed picture; while it is false, the stored profilePicture is left untouched.
     */
    private Boolean profilePictureChanged = false;

    /**
     * Each pair holds the object loaded with the user, used only to fill the form, and a pointer
     * built from an objectId, which is what attemptUpdate saves. A picker result replaces only the
     * pointer.
     */
    private ParseObject professionObject;
    private ParseObject professionObjectPointer;
    private ParseObject specialtyObject;
    private ParseObject specialtyObjectPointer;
    private ParseObject countryObject;
    private ParseObject countryObjectPointer;
    private ParseObject stateObject;
    /**
     * A null stateObjectPointer means "no state". The save then removes the state key instead of
     * writing a pointer.
     */
    private ParseObject stateObjectPointer;

    private ParseImageView profilePicture;
    private EditText usernameView;
    private EditText emailView;
    private EditText fullNameView;
    private EditText biographyView;
    private EditText professionView;
    private EditText specialtyView;
    private EditText companyView;
    private EditText countryView;
    private EditText stateView;
    private EditText websiteView;

    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Tracking
        Map<String, String> flurry_params = new HashMap<String, String>();
        // These lookups need a current user whose profession, specialty and country pointers are
        // set. The same four ids go to both Flurry and Answers under one event name.
        flurry_params.put("user", ParseUser.getCurrentUser().getObjectId());
        flurry_params.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        flurry_params.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        flurry_params.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("The user wants to edit his profile", flurry_params);
        Answers.getInstance().logCustom(new CustomEvent("The user wants to edit his profile")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
        );


        // The layout must be set before attemptLoad runs, because attemptLoad finds every view
        // with findViewById.
        setContentView(R.layout.activity_user_edit);

        // The camera's output file, when the screen was recreated while the camera app was open.
        if (savedInstanceState != null) {
            // Restores the camera output path, so a REQUEST_TAKE_PHOTO result that arrives after
            // the activity is recreated can still be passed to the editor.
            currentPhotoUri = savedInstanceState.getParcelable("currentPhotoUri");
        }

        this.attemptLoad();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_edit, menu);
        // Returning true shows the menu, including the password reset item that
        // onOptionsItemSelected handles.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;

        switch(item.getItemId()) {
            case R.id.password_reset:
                // The reset mail goes to the email stored on the current user, not to the text in
                // emailView, so an unsaved edit to the address is not used here.
                ParseUser.requestPasswordResetInBackground(ParseUser.getCurrentUser().getEmail(), new RequestPasswordResetCallback() {
                    public void done(ParseException e) {
                        if (e == null) {

                            // Tracking
                            Map<String, String> flurry_params = new HashMap<String, String>();
                            flurry_params.put("user", ParseUser.getCurrentUser().getObjectId());
                            flurry_params.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                            flurry_params.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                            flurry_params.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                            FlurryAgent.logEvent("The user wants to reset his password", flurry_params);
                            Answers.getInstance().logCustom(new CustomEvent("The user wants to reset his password")
                                    .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                                    .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                                    .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                                    .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
                            );


                            // An email was successfully sent with reset instructions.
                            if (!isFinishing()) {
                                // isFinishing is checked first because the callback can arrive
                                // after the activity has begun to close, when its window may no
                                // longer be able to host a dialog.
                                new AlertDialog.Builder(UserEditActivity.this)
                                        .setIcon(R.drawable.ic_done)
                                        .setTitle(R.string.ALGCMVIRT)
                                        .setMessage(R.string.AZG3Q5DV0)
                                        .show();
                            }
                        } else {
                            // Something went wrong; show the message for the error code.
                            if (!isFinishing()) {
                                // The message is looked up by name as the string resource "e" plus
                                // the Parse error code, with negative codes mapped to 0. For
                                // example, code 101 selects "e101" and code -1 selects "e0".
                                new AlertDialog.Builder(UserEditActivity.this)
                                        .setIcon(R.drawable.ic_error)
                                        .setTitle(R.string.AMCE5BQOR)
                                        .setMessage(getString(getResources().getIdentifier("e" + String.valueOf(e.getCode() < 0 ? 0 : e.getCode()), "string", getPackageName())))
                                        .show();
                            }
                        }
                    }
                });


                // True marks the item as handled at once. The reset itself runs in the background,
                // and the callback above reports its outcome.
                result = true;
                break;

            default:
                // All other items are left to the superclass.
                result = super.onOptionsItemSelected(item);
        }

        return result;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate. The value is null when no photo has been started.
        outState.putParcelable("currentPhotoUri", currentPhotoUri);
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while a save is running, so the save callbacks can still clear the busy
        // state and show errors on this screen.
        if (!isBusy) {
            super.onBackPressed();
            this.finish();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are ignored, as are results that are not OK. A
        // cancelled camera, gallery or editor therefore leaves the current picture and fields as
        // they were.
        switch(requestCode) {
            case REQUEST_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    // Launch the Aviary Photo Editor
                    if (this.currentPhotoUri != null) {
                        // The camera writes into the file named by currentPhotoUri, so that URI is
                        // handed to the editor and data is not read.
                        this.startFeather(this.currentPhotoUri);
                    }
                }
                break;
            case REQUEST_EDIT_IMAGE:
                if (resultCode == RESULT_OK) {
                    // Set the new final crop
                    Uri resultUri = data.getParcelableExtra("extra-output-uri");
                    if (resultUri != null) {
                        this.profilePicture.setImageURI(resultUri);
                        profilePictureChanged = true;
                    }
                }
                break;
            case REQUEST_SELECT_IMAGE:
                if (resultCode == RESULT_OK) {
                    // Launch the Aviary Photo Editor
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        // For a gallery pick, the chosen image URI is the intent data, and it goes
                        // to the editor just as a camera photo does.
                        this.startFeather(selectedImage);
                    }
                }
                break;
            case REQUEST_SELECT_PROFESSION:
                if (resultCode == RESULT_OK) {
                    this.professionView.setText(data.getStringExtra("displayName"));
                    // Pickers return "displayName" for the text and "objectId" for the pointer.
                    // createWithoutData builds a reference without fetching, which is enough to
                    // save as a pointer.
                    this.professionObjectPointer = ParseObject.createWithoutData("Profession", data.getStringExtra("objectId"));
                }
                break;
            case REQUEST_SELECT_SPECIALTY:
                if (resultCode == RESULT_OK) {
                    this.specialtyView.setText(data.getStringExtra("displayName"));
                    this.specialtyObjectPointer = ParseObject.createWithoutData("Specialty", data.getStringExtra("objectId"));
                }
                break;
            case REQUEST_SELECT_COUNTRY:
                if (resultCode == RESULT_OK) {
                    // Country pickers return the short name, which is the same field attemptLoad
                    // shows for the stored country.
                    this.countryView.setText(data.getStringExtra("displayNameShort"));
                    this.countryObjectPointer = ParseObject.createWithoutData("Country", data.getStringExtra("objectId"));
                    // If the new country has states, the field is enabled and emptied, so
                    // attemptUpdate rejects the form until a state is picked. If it has none, "--"
                    // is shown so the non-empty check passes, and the null pointer makes the save
                    // remove state.
                    this.stateView.setEnabled(data.getBooleanExtra("hasState", false));
                    this.stateView.setText(data.getBooleanExtra("hasState", false) ? "" : "--");
                    // Choosing a country always drops the previous state pointer, so a state can
                    // only be saved after it is picked for the current country.
                    this.stateObjectPointer = null;
                }
                break;
            case REQUEST_SELECT_STATE:
                if (resultCode == RESULT_OK) {
                    this.stateView.setText(data.getStringExtra("displayNameShort"));
                    // The picked state replaces the pointer that attemptUpdate saves, and its
                    // short name replaces the text the state check reads.
                    this.stateObjectPointer = ParseObject.createWithoutData("State", data.getStringExtra("objectId"));
                }
                break;
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the two permission request codes used in this class are handled; any other code
        // does nothing.
        switch (requestCode) {
            case REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && allPermissionsGranted(grantResults)) {

                    // permission was granted
                    takePhoto();

                }
                return;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    pickFromGallery();

                }
                return;
            }

        }
    }


    /**
     * Binds the views, then loads the current user and fills the form in the query callback. The
     * click listeners for the photo, the pickers and Done are attached only on a successful load,
     * so if the query fails the form stays blank and cannot be saved.
     */
    public void attemptLoad() {

        progressBarView = findViewById(R.id.progress_bar);
        profilePicture = (ParseImageView) findViewById(R.id.profile_photo);
        usernameView = (EditText) findViewById(R.id.et_username);
        emailView = (EditText) findViewById(R.id.et_email);
        fullNameView = (EditText) findViewById(R.id.et_full_name);
        biographyView = (EditText) findViewById(R.id.et_biography);
        professionView = (EditText) findViewById(R.id.et_profession);
        specialtyView = (EditText) findViewById(R.id.et_specialty);
        companyView = (EditText) findViewById(R.id.et_company);
        countryView = (EditText) findViewById(R.id.et_country);
        stateView = (EditText) findViewById(R.id.et_state);
        websiteView = (EditText) findViewById(R.id.et_website);

        doneButton = (Button) findViewById(R.id.done_button);

        // The include calls fetch the pointed-to profession, specialty, country and state objects
        // in the same query, so their display fields can be read in the callback without further
        // fetches.
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.include("profession");
        query.include("specialty");
        query.include("country");
        query.include("state");
        // With CACHE_THEN_NETWORK the callback can run twice, first with a cached copy and then
        // with the server copy. Each run sets the same texts, fields and listeners again from the
        // object it receives.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser object, ParseException e) {
                if (e == null) {

                    // Let's set the contents
                    final ParseFile profilePictureFile = object.getParseFile("profilePicture");
                    // A user with no stored picture keeps whatever image the layout gives
                    // profilePicture.
                    if (profilePictureFile != null) {
                        profilePicture.setParseFile(profilePictureFile);
                        profilePicture.loadInBackground(new GetDataCallback() {
                            public void done(byte[] data, ParseException e) {
                                // The image is loaded and displayed!
                            }
                        });
                    }
                    profilePicture.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {


                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setTitle(R.string.AUKCDXD1B);
                            // The order matters: the dialog reports the tapped position to the
                            // switch below, with 0 for the camera and 1 for the gallery.
                            ObjectListItem[] items = {
                                    new ObjectListItem(R.drawable.ic_photo_camera, getString(R.string.AJX37GLR0)),
                                    new ObjectListItem(R.drawable.ic_photo_library, getString(R.string.A1G2I4AIE))
                            };

                            ListItemAdapter adapter = new ListItemAdapter(v.getContext(), R.layout.item_list, items);
                            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {

                                    switch(item){
                                        // Taking a photo needs camera access, and storage access
                                        // for the output file. Whichever are missing are requested
                                        // together under REQUEST_CAMERA; takePhoto runs at once
                                        // only when both are already granted.
                                        case 0:
                                            // Camera

                                            if (ActivityCompat.checkSelfPermission(UserEditActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                                    && ActivityCompat.checkSelfPermission(UserEditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                                ActivityCompat.requestPermissions(UserEditActivity.this,
                                                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        REQUEST_CAMERA);

                                            }else if (ActivityCompat.checkSelfPermission(UserEditActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                                                ActivityCompat.requestPermissions(UserEditActivity.this,
                                                        new String[]{Manifest.permission.CAMERA},
                                                        REQUEST_CAMERA);

                                            }else if (ActivityCompat.checkSelfPermission(UserEditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                                // Even a storage-only request uses REQUEST_CAMERA,
                                                // so granting it leads on to takePhoto rather than
                                                // to the gallery.
                                                ActivityCompat.requestPermissions(UserEditActivity.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        REQUEST_CAMERA);

                                            }else{
                                                takePhoto();
                                            }



                                            break;
                                        // The gallery needs storage access only. Its own request
                                        // code leads back to pickFromGallery once the permission
                                        // is granted.
                                        case 1:
                                            // Photo Library
                                            if (ActivityCompat.checkSelfPermission(UserEditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                                ActivityCompat.requestPermissions(UserEditActivity.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        REQUEST_WRITE_EXTERNAL_STORAGE);

                                            }else{
                                                pickFromGallery();
                                            }

                                            break;
                                    }
                                }
                            });
                            builder.create().show();

                        }
                    });


                    // The username is shown with an "@" prefix and is never read back by
                    // attemptUpdate, so it is for display only.
                    usernameView.setText("@" + object.getString("username"));
                    emailView.setText(object.getEmail());
                    fullNameView.setText(object.getString("fullName"));
                    biographyView.setText(object.getString("biography"));

                    professionObject = object.getParseObject("profession");
                    // The pointer starts as the stored profession, so saving without using the
                    // picker writes the same reference back.
                    professionObjectPointer = ParseObject.createWithoutData("Profession", professionObject.getObjectId());
                    // The shown name is chosen from the object's displayName JSON array by
                    // ParseJSONArrayLocaleToString.
                    professionView.setText(professionObject == null ? "" : new ParseJSONArrayLocaleToString().getString(professionObject.getJSONArray("displayName")));
                    professionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(UserEditActivity.this, ProfessionActivity.class);
                            startActivityForResult(intent, REQUEST_SELECT_PROFESSION);
                        }
                    });

                    specialtyObject = object.getParseObject("specialty");
                    // Specialty follows the same pattern as profession: the stored reference is
                    // kept until the picker replaces it.
                    specialtyObjectPointer = ParseObject.createWithoutData("Specialty", specialtyObject.getObjectId());
                    specialtyView.setText(specialtyObject == null ? "" : new ParseJSONArrayLocaleToString().getString(specialtyObject.getJSONArray("displayName")));
                    specialtyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(UserEditActivity.this, SpecialtyActivity.class);
                            startActivityForResult(intent, REQUEST_SELECT_SPECIALTY);
                        }
                    });

                    companyView.setText(object.getString("company"));



                    countryObject = object.getParseObject("country");
                    countryObjectPointer = ParseObject.createWithoutData("Country", countryObject.getObjectId());
                    // Country shows its displayNameShort, the same field the country picker
                    // returns.
                    countryView.setText(countryObject == null ? "" : countryObject.getString("displayNameShort"));
                    countryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(UserEditActivity.this, CountryActivity.class);
                            startActivityForResult(intent, REQUEST_SELECT_COUNTRY);
                        }
                    });

                    stateObject = object.getParseObject("state");
                    // Unlike the other pointers, the state pointer stays null when the user has no
                    // stored state, and a save then removes the key.
                    stateObjectPointer = stateObject == null ? null : ParseObject.createWithoutData("State", stateObject.getObjectId());
                    // The state field can be edited only when the user's country has states.
                    stateView.setEnabled(countryObject.getBoolean("hasState"));
                    // There are three cases. A stored state shows its displayNameShort. A country
                    // without states and no stored state shows "N/A". A country with states but no
                    // stored state shows an empty field, which attemptUpdate rejects until a state
                    // is picked.
                    stateView.setText(!countryObject.getBoolean("hasState") || stateObject != null ? (stateObject == null ? "N/A" : stateObject.getString("displayNameShort")) : "");
                    stateView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(UserEditActivity.this, StateActivity.class);
                            // The state picker receives the id of the currently selected country.
                            // It is read from the pointer, so it follows a country picked during
                            // this session.
                            intent.putExtra("objectId", countryObjectPointer.getObjectId());
                            startActivityForResult(intent, REQUEST_SELECT_STATE);
                        }
                    });

                    websiteView.setText(object.getString("website"));

                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Done is enabled only after the user has loaded, so the pointers that
                            // attemptUpdate saves have been set by then.
                            attemptUpdate();
                        }
                    });

                }
            }
        });

    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with an error dialog. Only
     * when every check passes does it mark the screen busy and save, uploading the new picture
     * first when profilePictureChanged is set.
     */
    public void attemptUpdate() {

        EditText focusView = null;

        // Store values at the time of the update attempt.
        String errorDescription = "";

        // Every value is trimmed, so a field holding only spaces counts as empty. Profession,
        // specialty, country and state are checked only as text, while the values saved for them
        // come from the pointer fields.
        String email = emailView.getText().toString().trim();
        String fullName = fullNameView.getText().toString().trim();
        String biography = biographyView.getText().toString().trim();
        String profession = professionView.getText().toString().trim();
        String specialty = specialtyView.getText().toString().trim();
        String company = companyView.getText().toString().trim();
        String country = countryView.getText().toString().trim();
        String state = stateView.getText().toString().trim();
        String website = websiteView.getText().toString().trim();

        boolean cancel = false;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            errorDescription = getString(R.string.ADQHOLOK7);
            focusView = emailView;
            cancel = true;

            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(errorDescription)
                    .show();
            // Clearing removes any whitespace left in the field, since its trimmed value was
            // already empty.
            emailView.getText().clear();
        } else if (TextUtils.isEmpty(profession)) {
            // The picker-filled fields get no focus target; the dialog alone reports them.
            errorDescription = getString(R.string.ACGAMY2Z2);
            cancel = true;

            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(errorDescription)
                    .show();
        } else if (TextUtils.isEmpty(specialty)) {
            errorDescription = getString(R.string.AQEZ9SK3K);
            cancel = true;

            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(errorDescription)
                    .show();
        } else if (TextUtils.isEmpty(country)) {
            errorDescription = getString(R.string.A56PCTQL3);
            cancel = true;

            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(errorDescription)
                    .show();
        } else if (TextUtils.isEmpty(state)) {
            // An empty state field means a country with states and none picked yet. The
            // placeholders "--" and "N/A" are non-empty and pass this check.
            errorDescription = getString(R.string.AGR65LU1A);
            cancel = true;

            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(errorDescription)
                    .show();
        } else if (!TextUtils.isEmpty(website) && !Patterns.WEB_URL.matcher(website).matches()) {
            // The website is optional; only a non-empty value must match Patterns.WEB_URL.
            errorDescription = getString(R.string.AS596IOMN);
            focusView = websiteView;
            cancel = true;

            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(errorDescription)
                    .show();
        }




        // Only the email and website checks set focusView, so after the other failures no field
        // receives focus.
        if (cancel) {
            // There was an error; don't attempt the update and focus the first
            // form field with an error.
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // Perform the profile update.



            isBusy = true;
            // The busy flag and progress bar are switched on before any background work. Each
            // callback below switches them off again, on success and on failure.
            showProgress(true);

            if (profilePictureChanged) {

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The picture is read back from the ImageView, so it must hold a BitmapDrawable.
                // resizeBitmap caps the longer side at 256 pixels before the image is compressed
                // as JPEG at quality 95.
                Bitmap bitmap = this.resizeBitmap(((BitmapDrawable) this.profilePicture.getDrawable()).getBitmap(), 256);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);

                byte[] byteArray = stream.toByteArray();


                // The file is saved first so the user record can reference it. The user fields are
                // written only inside the success callback of that save.
                final ParseFile profilePictureFile = new ParseFile("file.jpg", byteArray, "image/jpeg");
                profilePictureFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {

                            // We got the ProfilePicture
                            ParseUser user = ParseUser.getCurrentUser();
                            // These are the same field writes as the no-picture branch below, plus
                            // the new profilePicture, so a change to one branch needs the same
                            // change in the other.
                            user.put("profilePicture", profilePictureFile);
                            user.setEmail(email);
                            user.put("fullName", fullName);
                            user.put("biography", biography);
                            user.put("profession", professionObjectPointer);
                            user.put("specialty", specialtyObjectPointer);
                            user.put("company", company);
                            user.put("country", countryObjectPointer);
                            // A null state pointer, left when the chosen country has no states,
                            // removes the key instead of saving a null.
                            if (stateObjectPointer != null) {
                                user.put("state", stateObjectPointer);
                            } else {
                                user.remove("state");
                            }
                            user.put("website", website);
                            user.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // Busy ends before the outcome is handled, so the back key
                                    // works again while an error dialog is shown.
                                    isBusy = false;
                                    showProgress(false);

                                    if (e == null) {

                                        // Tracking
                                        Map<String, String> flurry_params = new HashMap<String, String>();
                                        flurry_params.put("user", ParseUser.getCurrentUser().getObjectId());
                                        // These reads use the current user, which now holds the
                                        // saved pointers, so the event carries the new profession,
                                        // specialty and country ids.
                                        flurry_params.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                                        flurry_params.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                                        flurry_params.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                                        FlurryAgent.logEvent("The user has edited his profile", flurry_params);
                                        Answers.getInstance().logCustom(new CustomEvent("The user has edited his profile")
                                                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                                                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                                                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                                                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
                                        );


                                        // Closing the screen is the only success feedback; no
                                        // dialog is shown.
                                        finish();

                                    } else {
                                        if (!isFinishing()) {
                                            new AlertDialog.Builder(UserEditActivity.this)
                                                    .setIcon(R.drawable.ic_error)
                                                    .setTitle(R.string.AMCE5BQOR)
                                                    .setMessage(getString(getResources().getIdentifier("e" + String.valueOf(e.getCode() >= 0 ? e.getCode() : 0), "string", getPackageName())))
                                                    .show();
                                        }
                                    }

                                }
                            });




                        } else {
                            // A failed picture upload leaves the user record as it was, since the
                            // user fields were neither set nor saved.
                            isBusy = false;
                            showProgress(false);
                            if (!isFinishing()) {
                                new AlertDialog.Builder(UserEditActivity.this)
                                        .setIcon(R.drawable.ic_error)
                                        .setTitle(R.string.AMCE5BQOR)
                                        .setMessage(getString(getResources().getIdentifier("e" + String.valueOf(e.getCode() < 0 ? 0 : e.getCode()), "string", getPackageName())))
                                        .show();
                            }

                        }
                    }
                });

            } else {
                // Without a new picture, the user is saved directly with the form values, and the
                // stored profilePicture is left as it is.
                ParseUser user = ParseUser.getCurrentUser();
                user.setEmail(email);
                user.put("fullName", fullName);
                user.put("biography", biography);
                user.put("profession", professionObjectPointer);
                user.put("specialty", specialtyObjectPointer);
                user.put("company", company);
                user.put("country", countryObjectPointer);
                if (stateObjectPointer != null) {
                    user.put("state", stateObjectPointer);
                } else {
                    user.remove("state");
                }
                user.put("website", website);
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        isBusy = false;
                        showProgress(false);

                        if (e == null) {

                            // Tracking
                            Map<String, String> flurry_params = new HashMap<String, String>();
                            flurry_params.put("user", ParseUser.getCurrentUser().getObjectId());
                            flurry_params.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                            flurry_params.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                            flurry_params.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                            FlurryAgent.logEvent("The user has edited his profile", flurry_params);
                            Answers.getInstance().logCustom(new CustomEvent("The user has edited his profile")
                                    .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                                    .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                                    .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                                    .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
                            );


                            finish();

                        } else {
                            if (!isFinishing()) {
                                new AlertDialog.Builder(UserEditActivity.this)
                                        .setIcon(R.drawable.ic_error)
                                        .setTitle(R.string.AMCE5BQOR)
                                        .setMessage(getString(getResources().getIdentifier("e" + String.valueOf(e.getCode() >= 0 ? e.getCode() : 0), "string", getPackageName())))
                                        .show();
                            }
                        }

                    }
                });
            }



        }
    }


    /**
     * Take the photo and pass to Aviary Photo Editor
     */
    private void takePhoto() {
        // Take the photo
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = getNextFileName();
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // currentPhotoUri is set before the camera starts, so the REQUEST_TAKE_PHOTO
                // result can find the file even when its intent carries no data. If no camera app
                // resolves or no file name can be made, the method returns without any message.
                currentPhotoUri = Uri.parse("file:" + photoFile.getAbsolutePath());
                // EXTRA_OUTPUT makes the camera write the full-size photo to this file.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Pick a picture from the Gallery and pass to Aviary Photo Editor
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_SELECT_IMAGE);
    }

    /**
     * Perform Photo Editing
     * @param uri The Picture Uri
     */
    private void startFeather(final Uri uri) {
        // When external storage is not mounted, the editor is not started and no message is shown.
        if(!isExternalStorageAvailable()) {
            return;
        }

        // The editor writes to a new timestamped file from getNextFileName, not to its input URI.
        File photoFile = getNextFileName();
        if(photoFile != null){
            final String outputFilePath = photoFile.getAbsolutePath();

            // Only permit cropping the image to a 1:1 square.
            final AdobeImageIntent.ForceCrop cropOptions = new AdobeImageIntent.ForceCrop.Builder()
                    .addCropRatio("Square", "1:1")
                    .withSelectedIndex(0)
                    .build();

            // Output is JPEG at quality 100, written to the file chosen above. The upload in
            // attemptUpdate compresses the image again, at quality 95.
            Intent newIntent = new AdobeImageIntent.Builder(this)
                    .setData(uri)
                    .forceCrop(cropOptions)
                    .withOutput(Uri.parse("file://" + outputFilePath))
                    .withOutputFormat(Bitmap.CompressFormat.JPEG)
                    .withOutputQuality(100)
                    .withNoExitConfirmation(true)
                    .build();

            startActivityForResult(newIntent, REQUEST_EDIT_IMAGE);
        } else {
            // A null file means no usable pictures folder was found, so the user sees an error
            // dialog instead of the editor.
            if (!isFinishing()) {
                new AlertDialog.Builder(UserEditActivity.this)
                        .setIcon(R.drawable.ic_error)
                        .setTitle(R.string.AMCE5BQOR)
                        .setMessage(R.string.A04EDRJH4)
                        .show();
            }
        }

    }

    /**
     * Checks If External Storage is Available (Read/Write)
     * @return true / false
     */
    private boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts as available, so a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Get the next File Name for the Picture
     * @return a File Reference or null if the output folder doesn't exist
     */
    private File getNextFileName() {
        // Returns null when createFolder gives null or a folder that does not exist. The File is
        // only named here, not created on disk; the camera or the editor writes it.
        File outputImageFile = null;
        File outputImageDir;

        // Get the dir for the Pictures
        outputImageDir = createFolder();

        // Create the FileName
        if (outputImageDir != null && outputImageDir.exists()) {
            // Names take the form JPEG_yyyyMMdd_HHmmss.jpg, in the device's default time zone, and
            // so differ only from one second to the next.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + ".jpg";
            outputImageFile = new File(outputImageDir, imageFileName);
        }

        return outputImageFile;
    }

    /**
     * Create the folder where all pictures will be saved
     * @return a File Reference or the external storage directory if not created
     */
    private File createFolder() {
        File folder;
        // FROYO is API level 8. Below it, the code uses the external storage root rather than the
        // public Pictures directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {// Android 2.1 and below
            folder = android.os.Environment.getExternalStorageDirectory();
        } else {
            // Use the Standard Pictures Directory method
            folder = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        }

        File outputFolder;

        // With no Pictures directory, the storage root itself is used.
        if (null == folder) {
            outputFolder = Environment.getExternalStorageDirectory();
        } else {
            // Pictures go into an "aviary" subfolder, created when missing. If it cannot be
            // created, the storage root is returned instead.
            outputFolder = new File(folder, "aviary");
            if (!outputFolder.exists()) {
                if (!outputFolder.mkdirs()) {
                    outputFolder = Environment.getExternalStorageDirectory();
                }
            }
        }
        return outputFolder;
    }

    /**
     * Shrinks the image so its longer side is at most maxSize, keeping the aspect ratio; it never
     * enlarges.
     */
    public Bitmap resizeBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Images already within the limit keep their size, but createScaledBitmap is still called
        // on them.
        int newWidth = width;
        int newHeight = height;

        // Scale down only, keeping the aspect ratio
        if (width > maxSize || height > maxSize) {
            if (width > height) {
                newWidth = maxSize;
                // Integer arithmetic truncates. For example, 1024x768 with maxSize 256 gives
                // 256x192, and a 600x900 portrait gives 170x256.
                newHeight = height * maxSize / width;
            } else {
                newHeight = maxSize;
                // A square, where width equals height, takes this branch; 500x500 becomes 256x256.
                newWidth = width * maxSize / height;
            }
        }
        // Passing true enables filtering for a smoother scaled result. The returned bitmap is what
        // attemptUpdate compresses.
        return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
    }

    public void showProgress(boolean status) {
        // INVISIBLE hides the bar but keeps its layout space, so the form does not shift while it
        // is shown.
        progressBarView.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Returns true unless some entry is PERMISSION_DENIED, so an empty array also yields true; the
     * REQUEST_CAMERA handler checks the length first.
     */
    public static boolean allPermissionsGranted(int[] grantResults){

        boolean result = true;

        // The loop stops at the first denied result, since one denial is enough to return false.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                result = false;
                break;
            }
        }

        return result;

    }

}
