/*
 * Collects a new account's username, password, email, profession, specialty, country and optional
 * profile photo, then creates the account with Parse and returns to the caller. Click handlers
 * launch picker activities, the camera or the gallery, and onActivityResult stores each picked
 * value in fields that attemptRegister later reads. A photo goes through the Adobe image editor
 * with a forced square crop before it is shown. Meanwhile a Google API client finds the device
 * location and geocodes it into alpha2Code; the country field is revealed only when that path
 * fails or location permission is refused. Registration runs as a chain of background callbacks:
 * sign-up, picture upload, user save, and finally RESULT_OK carrying the credentials.
 */
package com.dranonex.dranonex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own Play services connection and location listener, so the client built in onCreate
 * reports back to the callback methods below.
 */
public class RegisterActivity extends MyActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * True while a sign-up or upload callback chain is pending; onBackPressed reads it to decide
     * whether to report a cancellation.
     */
    private Boolean isBusy = false;

    private View progressBarView;

    private ParseImageView profilePicture;
    private EditText usernameView;
    private EditText passwordView;
    private EditText emailView;
    private EditText professionView;
    private EditText specialtyView;
    /**
     * Container of the country field; its visibility also decides whether attemptRegister requires
     * a country.
     */
    private View countryLayout;
    private EditText countryView;
    private TextView termsOfService;
    private Button doneButton;

    /**
     * Set by takePhoto before the camera is launched and read back when REQUEST_TAKE_PHOTO
     * returns, because that branch does not look at the result Intent.
     */
    private Uri currentPhotoUri;
    /**
     * Becomes true only after an edited image is shown; while false, sign-up swaps in the bundled
     * default drawable before upload.
     */
    private Boolean profilePictureChanged = false;

    /**
     * Parse references that hold only the objectId returned by the pickers; attemptRegister
     * refuses to proceed while either is null.
     */
    private ParseObject professionObjectPointer;
    private ParseObject specialtyObjectPointer;
    /**
     * Two-letter country code from geocoding or from the country picker, whichever wrote last;
     * while null, sign-up falls back to the locale's three-letter code.
     */
    private String alpha2Code = null;

    private GoogleApiClient googleApiClient;

    /**
     * Request codes share one numbering. Values 1 to 3 are permission requests handled in
     * onRequestPermissionsResult, and 4 to 9 are activity launches handled in onActivityResult, so
     * each value must stay unique.
     */
    static final int REQUEST_ACCESS_FINE_LOCATION = 1;
    static final int REQUEST_CAMERA = 2;
    static final int REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    static final int REQUEST_TAKE_PHOTO = 4;
    static final int REQUEST_SELECT_IMAGE = 5;
    static final int REQUEST_EDIT_IMAGE = 6;
    static final int REQUEST_SELECT_PROFESSION = 7;
    static final int REQUEST_SELECT_SPECIALTY = 8;
    static final int REQUEST_SELECT_COUNTRY = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same event text is logged to both analytics libraries.
        FlurryAgent.logEvent("The user has initiated the sign up process");
        Answers.getInstance().logCustom(new CustomEvent("The user has initiated the sign up process"));
        setContentView(R.layout.activity_register);

        // Set up the registration form.
        progressBarView = findViewById(R.id.progress_bar);
        profilePicture = (ParseImageView)findViewById(R.id.profile_photo);
        usernameView = (EditText)findViewById(R.id.et_username);
        passwordView = (EditText)findViewById(R.id.et_password);
        emailView = (EditText)findViewById(R.id.et_email);
        professionView = (EditText)findViewById(R.id.et_profession);
        specialtyView = (EditText)findViewById(R.id.et_specialty);
        countryLayout = findViewById(R.id.ll_country);
        countryView = (EditText)findViewById(R.id.et_country);
        termsOfService = (TextView)findViewById(R.id.terms_of_service);
        doneButton = (Button)findViewById(R.id.done_button);

        // Offers two choices; the dialog's index, not the label, selects the branch below, so the
        // order of the choices array matters.
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(R.string.AUKCDXD1B);

                ObjectListItem[] choices = new ObjectListItem[2];
                choices[0] = new ObjectListItem(R.drawable.ic_photo_camera, getString(R.string.AJX37GLR0));
                choices[1] = new ObjectListItem(R.drawable.ic_photo_library, getString(R.string.A1G2I4AIE));

                builder.setAdapter(new ListItemAdapter(view.getContext(), R.layout.item_list, choices), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which)
                        {
                            case 0: // Take photo
                                // Requests only the permissions still missing, but every variant
                                // uses REQUEST_CAMERA, whose handler opens the camera only when
                                // every returned result is granted.
                                if (ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
                                }
                                else if (ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                                }
                                else if (ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
                                }
                                else
                                {
                                    takePhoto();
                                }
                                break;
                            case 1: // Pick from gallery
                                // Gallery picking is gated on storage write permission alone; the
                                // grant comes back under REQUEST_WRITE_EXTERNAL_STORAGE and then
                                // opens the gallery.
                                if (ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
                                }
                                else
                                {
                                    pickFromGallery();
                                }
                                break;
                        }
                    }
                });

                builder.create().show();
            }
        });

        // Profession, specialty and country are chosen in separate activities; their results
        // arrive in onActivityResult under the matching request codes.
        professionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ProfessionActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_PROFESSION);
            }
        });

        specialtyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), SpecialtyActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_SPECIALTY);
            }
        });

        countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), CountryActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_COUNTRY);
            }
        });

        // Lets links embedded in the terms text be tapped.
        termsOfService.setMovementMethod(LinkMovementMethod.getInstance());

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        // The client is connected at once; onConnected then drives the country lookup, and
        // onDestroy removes any location updates it started.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        googleApiClient.connect();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // While a sign-up chain is pending, no cancellation event or cancelled result is recorded.
        if(!isBusy)
        {
            FlurryAgent.logEvent("The user has cancelled sign up process");
            Answers.getInstance().logCustom(new CustomEvent("The user has cancelled sign up process"));

            Intent intent = new Intent();

            setResult(RESULT_CANCELED, intent);

            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Removing updates needs a connected client, so both steps are skipped otherwise.
        if(googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch ignores any result other than RESULT_OK, which leaves earlier choices in
        // place.
        switch(requestCode)
        {
            // Camera and gallery results both go to the editor first; only the editor's output
            // becomes the displayed picture.
            case REQUEST_TAKE_PHOTO:
                if (resultCode == RESULT_OK)
                {
                    if(currentPhotoUri != null)
                    {
                        startFeather(currentPhotoUri);
                    }
                }
                break;
            case REQUEST_SELECT_IMAGE:
                if (resultCode == RESULT_OK)
                {
                    // The gallery returns the chosen image as the result Intent's data URI.
                    Uri selectedImage = data.getData();
                    if(selectedImage != null)
                    {
                        startFeather(selectedImage);
                    }
                }
                break;
            case REQUEST_EDIT_IMAGE:
                if (resultCode == RESULT_OK)
                {
                    // The editor reports the written file under this extra key; setting
                    // profilePictureChanged stops the default image from replacing it at upload.
                    Uri editedImageUri = data.getParcelableExtra("extra-output-uri");
                    if(editedImageUri != null)
                    {
                        profilePicture.setImageURI(editedImageUri);
                        profilePictureChanged = true;
                    }
                }
                break;
            case REQUEST_SELECT_PROFESSION:
                if (resultCode == RESULT_OK)
                {
                    professionView.setText(data.getStringExtra("displayName"));
                    // Only the objectId is kept for sign-up; the display name is shown in the
                    // field but is used only for the emptiness check.
                    professionObjectPointer = ParseObject.createWithoutData("Profession", data.getStringExtra("objectId"));
                }
                break;
            case REQUEST_SELECT_SPECIALTY:
                if (resultCode == RESULT_OK)
                {
                    specialtyView.setText(data.getStringExtra("displayName"));
                    specialtyObjectPointer = ParseObject.createWithoutData("Specialty", data.getStringExtra("objectId"));
                }
                break;
            case REQUEST_SELECT_COUNTRY:
                if (resultCode == RESULT_OK)
                {
                    // The short display name is shown, while the code goes to alpha2Code and
                    // replaces any value geocoding set.
                    countryView.setText(data.getStringExtra("displayNameShort"));
                    alpha2Code = data.getStringExtra("alpha2Code");
                }
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Without fine-location permission the lookup is deferred to onRequestPermissionsResult,
        // which repeats the branch below once permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
        }
        else
        {

            // Uses the cached fix if there is one; only when none exists are periodic updates
            // started.
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location != null) {
                Geocoder gc = new Geocoder(this, Locale.getDefault());
                if (Geocoder.isPresent()) {
                    try {
                        // Asks for a single address; an empty result makes get(0) throw, which is
                        // caught and leaves alpha2Code unchanged. The geocoder call runs
                        // synchronously inside this callback.
                        alpha2Code = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1).get(0).getCountryCode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                // Low-power updates every 10 s, at most every 5 s; they keep arriving in
                // onLocationChanged until onDestroy removes them.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(5000);
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects after a suspension, so onConnected runs again and repeats the lookup.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // With no location service the country cannot be inferred, so the field is shown and
        // becomes required in attemptRegister.
        countryLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location != null) {
            Geocoder gc = new Geocoder(this, Locale.getDefault());
            if (Geocoder.isPresent()) {
                try {
                    // Each update overwrites alpha2Code, including a value picked by hand; a
                    // failed lookup keeps the previous value.
                    alpha2Code = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1).get(0).getCountryCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    if (location != null) {
                        Geocoder gc = new Geocoder(this, Locale.getDefault());
                        if (Geocoder.isPresent()) {
                            try {
                                alpha2Code = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1).get(0).getCountryCode();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setInterval(10000);
                        locationRequest.setFastestInterval(5000);
                        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                    }
                }
                else
                {
                    countryLayout.setVisibility(View.VISIBLE);
                }
            }
            break;
            case REQUEST_CAMERA: {
                // The length check matters because allPermissionsGranted returns true for an empty
                // array, which is what a cancelled request delivers.
                if (grantResults.length > 0 && allPermissionsGranted(grantResults)) {
                    takePhoto();
                }
            }
            break;
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromGallery();
                }
            }
            break;
        }
    }

    /**
     * Attempts to register the account specified by the registration form.
     */
    public void attemptRegister() {
        // Store values at the time of the registration attempt.
        final String username = usernameView.getText().toString().trim();
        // The password is trimmed as well, so leading or trailing spaces the user typed are not
        // part of the stored password.
        final String password = passwordView.getText().toString().trim();
        final String email = emailView.getText().toString().trim();
        String profession = professionView.getText().toString().trim();
        String specialty = specialtyView.getText().toString().trim();
        String country = countryView.getText().toString().trim();

        // Fields are checked in form order, and only the first failure raises a dialog; cancel and
        // focusView carry that outcome past the chain. Profession and specialty also need a
        // picker-returned pointer, not just text in the field.
        boolean cancel = false;
        View focusView = null;

        // Emptiness is judged after trimming, so a value of only spaces counts as missing.
        if(TextUtils.isEmpty(username)) {
            // There was an error; don't attempt registration and focus the first
            // form field with an error.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(R.string.AQCCEPRHE)
                    .show();
            focusView = usernameView;
            cancel = true;
        }
        else if(TextUtils.isEmpty(password)) {
            // There was an error; don't attempt registration and focus the first
            // form field with an error.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(R.string.AKFSB8U76)
                    .show();
            focusView = passwordView;
            cancel = true;
        }
        else if(TextUtils.isEmpty(email)) {
            // There was an error; don't attempt registration and focus the first
            // form field with an error.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(R.string.ADQHOLOK7)
                    .show();
            focusView = emailView;
            cancel = true;
        }
        else if (TextUtils.isEmpty(profession) || professionObjectPointer == null) {
            // There was an error; don't attempt registration and focus the first
            // form field with an error.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(R.string.ACGAMY2Z2)
                    .show();
            focusView = professionView;
            cancel = true;
        }
        else if (TextUtils.isEmpty(specialty) || specialtyObjectPointer == null) {
            // There was an error; don't attempt registration and focus the first
            // form field with an error.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(R.string.AQEZ9SK3K)
                    .show();
            focusView = specialtyView;
            cancel = true;
        }
        else if(countryLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(country)) {
            // There was an error; don't attempt registration.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.AMCE5BQOR)
                    .setMessage(R.string.A56PCTQL3)
                    .show();
            // There is no focus target here, so only the dialog is shown; this check applies only
            // once the country field has been revealed.
            cancel = true;
        }
        if (cancel) {
            // There was an error. Don't attempt registration.
            if(focusView != null)
            {
                focusView.requestFocus();
            }
        }
        else {
            // Show a progress spinner, and kick off a background task to
            // perform the user registration attempt.
            isBusy = true;
            // isBusy is set before the first asynchronous call, so a back press during the chain
            // does not post a cancelled result.
            showProgress(true);

            ParseUser user = new ParseUser();

            user.setUsername(username);
            user.setPassword(password);
            user.setEmail(email);

            user.put("profession", professionObjectPointer);
            user.put("specialty", specialtyObjectPointer);
            // Key and value are chosen together. With a code such as "FR" the user gets
            // alpha2Code; without one, alpha3Code receives the default locale's ISO3 country.
            user.put(alpha2Code != null ? "alpha2Code" : "alpha3Code", (alpha2Code != null) ? alpha2Code : Locale.getDefault().getISO3Country());

            user.signUpInBackground(new SignUpCallback() {
                public void done(ParseException e) {
                    // Busy flag and spinner are cleared, then set again at once on success, so
                    // they stay on through the upload.
                    isBusy = false;
                    showProgress(false);

                    if (e == null) {
                        isBusy = true;
                        showProgress(true);

                        // Without a user-chosen photo the bundled default image is uploaded, so
                        // the account still gets a picture.
                        if(!profilePictureChanged) { profilePicture.setImageResource(R.drawable.profile_photo); }

                        ByteArrayOutputStream profilePictureStream = new ByteArrayOutputStream();
                        // The cast expects the view to hold a bitmap drawable; the image is capped
                        // at 256 px on its longer side and encoded as JPEG at quality 95.
                        Bitmap profilePictureBitmap = resizeBitmap(((BitmapDrawable)profilePicture.getDrawable()).getBitmap(), 256);
                        profilePictureBitmap.compress(Bitmap.CompressFormat.JPEG, 95, profilePictureStream);
                        byte[] profilePictureData = profilePictureStream.toByteArray();

                        // The upload is named file.jpg with an explicit JPEG MIME type.
                        final ParseFile profilePictureFile = new ParseFile("file.jpg", profilePictureData, "image/jpeg");

                        profilePictureFile.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if(e == null)
                                {
                                    // Sign-up makes the new account the current user; the uploaded
                                    // file is attached to that user and saved.
                                    ParseUser user = ParseUser.getCurrentUser();

                                    user.put("profilePicture", profilePictureFile);

                                    user.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            isBusy = false;
                                            showProgress(false);

                                            if(e == null)
                                            {
                                                // The caller receives the trimmed username and
                                                // password as extras.
                                                Intent intent = new Intent();
                                                intent.putExtra("username", username);
                                                intent.putExtra("password", password);

                                                setResult(RESULT_OK, intent);

                                                finish();
                                            }
                                            else
                                            {
                                                // Dialogs are skipped once the activity is
                                                // finishing, since they need a live window.
                                                if(!isFinishing())
                                                {
                                                    // The message is looked up by resource name built
                                                    // from the Parse error code: code 202 looks for
                                                    // e202, and any negative code maps to e0. If no
                                                    // string has that name, the identifier is 0 and
                                                    // getString throws.
                                                    new AlertDialog.Builder(RegisterActivity.this)
                                                            .setIcon(R.drawable.ic_error)
                                                            .setTitle(R.string.AMCE5BQOR)
                                                            .setMessage(getString(getResources().getIdentifier("e" + String.valueOf(e.getCode() >= 0 ? e.getCode() : 0), "string", getPackageName())))
                                                            .show();
                                                }
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    // This path covers a failed picture upload: the account
                                    // already exists, but no result is set and the activity stays
                                    // open.
                                    if(!isFinishing())
                                    {
                                        new AlertDialog.Builder(RegisterActivity.this)
                                                .setIcon(R.drawable.ic_error)
                                                .setTitle(R.string.AMCE5BQOR)
                                                .setMessage(getString(getResources().getIdentifier("e" + String.valueOf(e.getCode() < 0 ? 0 : e.getCode()), "string", getPackageName())))
                                                .show();
                                    }
                                }
                            }
                        });
                    } else {
                        // Sign-up itself failed, so isBusy is already false and the form can be
                        // edited and submitted again.
                        if(!isFinishing())
                        {
                            new AlertDialog.Builder(RegisterActivity.this)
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

    /**
     * Launches the camera only if some app can handle the capture intent and a destination path
     * could be built; otherwise nothing happens.
     */
    private void takePhoto()
    {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = getNextFileName();
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The same path is kept in currentPhotoUri for onActivityResult and passed as
                // EXTRA_OUTPUT, so the camera writes the full image there.
                currentPhotoUri = Uri.parse("file:" + photoFile.getAbsolutePath());
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private void pickFromGallery()
    {
        // GET_CONTENT with an image MIME type lets any content provider supply the picture.
        Intent pickFromGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickFromGalleryIntent.setType("image/*");
        startActivityForResult(pickFromGalleryIntent, REQUEST_SELECT_IMAGE);
    }

    /**
     * Sends the image to the Adobe editor with a single 1:1 crop ratio preselected, so the saved
     * picture is square; it does nothing if external storage is not mounted.
     */
    private void startFeather(final Uri imageUri)
    {
        if(isExternalStorageAvailable())
        {
            File destinationFile = getNextFileName();
            if(destinationFile != null)
            {
                String dstFilePath = destinationFile.getAbsolutePath();

                // Open the image editor with a forced square crop
                com.adobe.creativesdk.aviary.AdobeImageIntent.ForceCrop forceCropSettings = (new com.adobe.creativesdk.aviary.AdobeImageIntent.ForceCrop.Builder())
                        .addCropRatio("Square", "1:1")
                        .withSelectedIndex(0)
                        .build();


                // Output goes to a new timestamped JPEG at full quality, and the editor skips its
                // exit confirmation; the written URI comes back under REQUEST_EDIT_IMAGE.
                Intent newIntent = new com.adobe.creativesdk.aviary.AdobeImageIntent.Builder(this)
                        .setData(imageUri)
                        .forceCrop(forceCropSettings)
                        .withOutput(Uri.parse("file://" + dstFilePath))
                        .withOutputFormat(Bitmap.CompressFormat.JPEG)
                        .withOutputQuality(100)
                        .withNoExitConfirmation(true)
                        .build();

                startActivityForResult(newIntent, REQUEST_EDIT_IMAGE);
            }
            else
            {
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_error)
                        .setTitle(R.string.AMCE5BQOR)
                        .setMessage(R.string.A04EDRJH4)
                        .show();
            }
        }
    }

    private boolean isExternalStorageAvailable()
    {
        // Only the mounted state counts; read-only media report a different state and are treated
        // as unavailable.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns a path without creating the file, or null if no usable directory exists. Names have
     * one-second resolution, so two calls within the same second return the same path.
     */
    @SuppressLint("SimpleDateFormat")
    private File getNextFileName()
    {
        File destinationFile = null;

        File directory = createFolder();
        if(directory != null && directory.exists()) {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + ".jpg";

            destinationFile = new File(directory, imageFileName);
        }

        return destinationFile;
    }

    /**
     * Prefers an aviary folder inside the public Pictures directory and falls back to the external
     * storage root when that directory is unavailable or cannot be created.
     */
    private File createFolder()
    {
        File baseDirectory = null;

        // Below API level 8 the storage root is used as the base instead of the public directory.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ) {
            baseDirectory = Environment.getExternalStorageDirectory();
        }
        else
        {
            // this should retrieve the public "Pictures" directory at the root of the external storage
            baseDirectory = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
        }

        if ( null == baseDirectory )
            baseDirectory = Environment.getExternalStorageDirectory();
        else
        {
            baseDirectory = new File( baseDirectory, "aviary" );

            // if the folder does not exists, we create it
            if ( !baseDirectory.exists() )
            {
                if ( !baseDirectory.mkdirs() )
                    baseDirectory = Environment.getExternalStorageDirectory();
            }
        }

        return baseDirectory;
    }

    /**
     * Scales the image so that its longer side equals maxSize and its aspect ratio is kept;
     * integer division truncates, e.g. 1000x600 with maxSize 256 gives 256x153. An image already
     * within the limit still goes through createScaledBitmap at its own size.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int maxSize)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int resizedWidth = width;
        int resizedHeight = height;

        if(width > maxSize || height > maxSize)
        {
            // Square images take the portrait branch, e.g. 300x300 becomes 256x256.
            if (width > height)
            {
                // landscape
                resizedWidth = maxSize;
                resizedHeight = height * maxSize / width;
            }
            else
            {
                // portrait
                resizedHeight = maxSize;
                resizedWidth = width * maxSize / height;
            }
        }

        return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
    }

    /**
     * Shows or hides the progress UI.
     */
    public void showProgress(final boolean show) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        progressBarView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns false at the first denied result; an empty array returns true, so callers check the
     * length first.
     */
    public static boolean allPermissionsGranted(final int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
}
