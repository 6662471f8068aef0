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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A class for a post image screen.
 * 
 */

public class PhotoUploadActivity extends MyActivity {

    // Request codes.
    static final int REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_TAKE_PHOTO = 3;
    static final int REQUEST_SELECT_IMAGE = 4;
    static final int REQUEST_EDIT_IMAGE = 5;
    static final int REQUEST_SELECT_SPECIALTY = 6;
    static final int REQUEST_SELECT_SYSTEM = 7;
    static final int REQUEST_SELECT_REGION = 8;

    // Declaring global variables.
    private Boolean isPhoto = false;
    private Boolean isBusy = false;
    private Uri currentPhotoUri;
    private View progressBarView;
    private ParseImageView photoView;
    private EditText descriptionView;
    private EditText specialtyView;
    private ParseObject specialtyObjectPointer;
    private EditText systemView;
    private ParseObject systemObjectPointer;
    private EditText regionView;
    private ParseObject regionObjectPointer;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This expects a logged-in user whose profession, specialty and country are all set, since
        // each pointer's id is read here. The same four ids are sent with every event to both
        // Flurry and Answers.
        Map<String, String> params = new HashMap<>();
        params.put("user", ParseUser.getCurrentUser().getObjectId());
        params.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        params.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        params.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("The user wants to post a image", params);
        Answers.getInstance().logCustom(new CustomEvent("The user wants to post a image")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

        setContentView(R.layout.activity_photo_upload);

        // The camera's output file, when the screen was recreated while the camera app was open.
        if (savedInstanceState != null) {
            currentPhotoUri = savedInstanceState.getParcelable("currentPhotoUri");
        }

        // Keeping track of the progress bar.
        progressBarView = findViewById(R.id.progress_bar);

        // Setting the layout references for the photo view and listen for touches on it.
        photoView = (ParseImageView) findViewById(R.id.photo);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.AUKCDXD1B);

                // Creating the list items for the camera and the gallery.
                ObjectListItem[] objects = {new ObjectListItem(R.drawable.ic_photo_camera,
                            PhotoUploadActivity.this.getString(R.string.AJX37GLR0)),
                        new ObjectListItem(R.drawable.ic_photo_library,
                            PhotoUploadActivity.this.getString(R.string.A1G2I4AIE))};
                ListAdapter adapter = new ListItemAdapter(PhotoUploadActivity.this,
                        R.layout.item_list, objects);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Depending on the position of the selection from the list, the
                        // camera is opened, or the gallery.
                        switch (position) {
                            // All three permission requests in this branch share REQUEST_CAMERA.
                            // The result handler therefore checks every returned grant rather than
                            // a fixed index. The first test uses && and only matches when both
                            // permissions are missing; the else-if branches then request just the
                            // one still missing. The camera opens directly only when both are
                            // already held.
                            case 0:
                                // The write to external storage and camera permissions are not
                                // granted.
                                if (ActivityCompat.checkSelfPermission(PhotoUploadActivity.this,
                                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(
                                                PhotoUploadActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                PackageManager.PERMISSION_GRANTED) {
                                    // Both the camera and write to external storage permissions
                                    // are requested.
                                    ActivityCompat.requestPermissions(PhotoUploadActivity.this,
                                            new String[]{Manifest.permission.CAMERA,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            REQUEST_CAMERA);
                                }
                                // The camera permission is not granted.
                                else if (ActivityCompat.checkSelfPermission(
                                        PhotoUploadActivity.this, Manifest.permission.CAMERA) !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    // The camera permission is requested.
                                    ActivityCompat.requestPermissions(PhotoUploadActivity.this,
                                            new String[]{Manifest.permission.CAMERA},
                                            REQUEST_CAMERA);
                                }
                                // The write to external storage permission is not granted.
                                else if (ActivityCompat.checkSelfPermission(
                                        PhotoUploadActivity.this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                PackageManager.PERMISSION_GRANTED) {
                                    // The write to external storage permission is requested.
                                    ActivityCompat.requestPermissions(PhotoUploadActivity.this,
                                            new String[]{Manifest.permission
                                                    .WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
                                }
                                // The camera and write to external storage permissions are
                                // granted by the system.
                                else {
                                    // The camera is opened.
                                    takePhoto();
                                }
                                break;
                            // The gallery path needs only write-to-external-storage. It uses its
                            // own request code, so its result handler can read grantResults[0].
                            case 1:
                                // The write to external storage permission is not granted.
                                if (ActivityCompat.checkSelfPermission(PhotoUploadActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    // The write to external storage permission is requested.
                                    ActivityCompat.requestPermissions(PhotoUploadActivity.this,
                                            new String[] {Manifest.permission
                                                    .WRITE_EXTERNAL_STORAGE},
                                            REQUEST_WRITE_EXTERNAL_STORAGE);
                                }
                                // The write to external storage permission is granted by the
                                // system.
                                else {
                                    // The gallery is opened.
                                    pickFromGallery();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

        // Setting the EditText view references for the description, specialty, system, and region.
        descriptionView = (EditText) findViewById(R.id.et_description);
        specialtyView = (EditText) findViewById(R.id.et_specialty);
        specialtyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhotoUploadActivity.this, SpecialtyActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_SPECIALTY);
            }
        });
        // The user's own specialty is fetched to prefill the field and its pointer, so a default
        // specialty counts as chosen. If the fetch fails, both stay empty and validation asks the
        // user to pick one.
        ParseUser.getCurrentUser().getParseObject("specialty").fetchInBackground(
                new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject queryResult, ParseException parseException) {
                if (parseException == null) {
                    specialtyView.setText(new ParseJSONArrayLocaleToString()
                            .getString(queryResult.getJSONArray("displayName")));
                    specialtyObjectPointer = ParseObject.createWithoutData(
                            "Specialty", queryResult.getObjectId());
                }
            }
        });
        systemView = (EditText) findViewById(R.id.et_system);
        systemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhotoUploadActivity.this, SystemActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_SYSTEM);
            }
        });
        regionView = (EditText) findViewById(R.id.et_region);
        regionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhotoUploadActivity.this, RegionActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_REGION);
            }
        });

        // Initializing a new task.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own background thread. Views may only be
                // touched on the UI thread, so the click is posted there.
                PhotoUploadActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoView.performClick();
                    }
                });
            }
        };

        // Setting the timer to 1 second.
        timer = new Timer();
        // The chooser dialog opens by itself one second after the screen is created, so the user
        // lands straight on the camera-or-gallery choice. The TimerTask is scheduled once and does
        // not repeat, and it is cancelled when the screen is destroyed.
        timer.schedule(task, 1000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("currentPhotoUri", currentPhotoUri);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflating the menu: this adds items to the action bar if the action bar exists.
        getMenuInflater().inflate(R.menu.photo_upload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Declaring a boolean variable.
        boolean result;

        // Switching between the potential menu item identifiers.
        switch (menuItem.getItemId()) {
            case R.id.photo_upload:
                attemptPhotoUpload();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {

        // If the app is not busy.
        if (!isBusy) {
            // Back is ignored while an upload is running, because the default behaviour is not
            // invoked. This keeps the screen open until the save callbacks finish.
            Map<String, String> params = new HashMap<>();
            params.put("user", ParseUser.getCurrentUser().getObjectId());
            params.put("profession", ParseUser.getCurrentUser().getParseObject("profession")
                    .getObjectId());
            params.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty")
                    .getObjectId());
            params.put("country", ParseUser.getCurrentUser().getParseObject("country")
                    .getObjectId());
            FlurryAgent.logEvent("The image posting has been canceled", params);
            Answers.getInstance().logCustom(new CustomEvent("The image posting has been canceled")
                    .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                    .putCustomAttribute("profession", ParseUser.getCurrentUser()
                            .getParseObject("profession").getObjectId())
                    .putCustomAttribute("specialty", ParseUser.getCurrentUser()
                            .getParseObject("specialty").getObjectId())
                    .putCustomAttribute("country", ParseUser.getCurrentUser()
                            .getParseObject("country").getObjectId()));

            Intent intent = new Intent();

            // Setting the result of the activity to cancelled and end it.
            setResult(RESULT_CANCELED, intent);
            // The caller is told the posting was cancelled through RESULT_CANCELED, which is
            // distinct from the RESULT_OK sent after a successful post.
            finish();
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        // Switching between the potential activity results.
        switch (request) {

            // The returning activity was an image capture from the camera.
            case REQUEST_TAKE_PHOTO:
                // The result was succesful.
                if (result == RESULT_OK) {
                    Map<String, String> params = new HashMap<>();
                    params.put("user", ParseUser.getCurrentUser().getObjectId());
                    params.put("profession", ParseUser.getCurrentUser().getParseObject("profession")
                            .getObjectId());
                    params.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty")
                            .getObjectId());
                    params.put("country", ParseUser.getCurrentUser().getParseObject("country")
                            .getObjectId());
                    FlurryAgent.logEvent("Photo taken from the Android camera", params);
                    Answers.getInstance().logCustom(new CustomEvent("Photo taken from the Android" +
                                    " camera")
                            .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                            .putCustomAttribute("profession", ParseUser.getCurrentUser()
                                    .getParseObject("profession").getObjectId())
                            .putCustomAttribute("specialty", ParseUser.getCurrentUser()
                                    .getParseObject("specialty").getObjectId())
                            .putCustomAttribute("country", ParseUser.getCurrentUser()
                                    .getParseObject("country").getObjectId()));

                    // Checking that the current photo URI object is not null.
                    if (currentPhotoUri != null) {
                        // A successful capture goes straight to the editor. The photo is not shown
                        // on screen until editing returns.
                        startFeather(currentPhotoUri);
                    }
                }
                break;

            // The returning activity was an image selection from the gallery.
            case REQUEST_SELECT_IMAGE:
                // The result was succesful.
                if (result == RESULT_OK) {
                    Map<String, String> params = new HashMap<>();
                    params.put("user", ParseUser.getCurrentUser().getObjectId());
                    params.put("profession", ParseUser.getCurrentUser().getParseObject("profession")
                            .getObjectId());
                    params.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty")
                            .getObjectId());
                    params.put("country", ParseUser.getCurrentUser().getParseObject("country")
                            .getObjectId());
                    FlurryAgent.logEvent("Photo selected from an Android album", params);
                    Answers.getInstance().logCustom(new CustomEvent("Photo selected from an Android" +
                                    " album")
                            .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                            .putCustomAttribute("profession", ParseUser.getCurrentUser()
                                    .getParseObject("profession").getObjectId())
                            .putCustomAttribute("specialty", ParseUser.getCurrentUser()
                                    .getParseObject("specialty").getObjectId())
                            .putCustomAttribute("country", ParseUser.getCurrentUser()
                                    .getParseObject("country").getObjectId()));
                    // The gallery returns the picked image's URI in the result data. It is sent to
                    // the editor rather than displayed, so every photo passes through editing
                    // before isPhoto is set.
                    Uri selectedPhotoUri = data.getData();
                    if (selectedPhotoUri != null) {
                        startFeather(selectedPhotoUri);
                    }
                }
                break;

            // The returning activity was an image edit.
            case REQUEST_EDIT_IMAGE:
                // The result was succesful.
                if (result == RESULT_OK) {
                    // The editor reports its output location in the "extra-output-uri" extra. Only
                    // here is isPhoto set, which is what unlocks the upload.
                    Uri editedPhotoUri = data.getParcelableExtra("extra-output-uri");
                    if (editedPhotoUri != null) {
                        photoView.setImageURI(editedPhotoUri);
                        isPhoto = true;
                    }
                }
                break;

            // The returning activity was a specialty selection.
            case REQUEST_SELECT_SPECIALTY:
                // The result was succesful.
                if (result == RESULT_OK) {
                    specialtyView.setText(data.getStringExtra("displayName"));
                    // The picker screens return "displayName" for the text field and "objectId"
                    // for the pointer. createWithoutData builds a reference from the id alone,
                    // with no network fetch.
                    specialtyObjectPointer = ParseObject.createWithoutData("Specialty",
                            data.getStringExtra("objectId"));
                }
                break;

            // The returning activity was a system selection.
            case REQUEST_SELECT_SYSTEM:
                // The result was succesful.
                if (result == RESULT_OK) {
                    systemView.setText(data.getStringExtra("displayName"));
                    systemObjectPointer = ParseObject.createWithoutData("System",
                            data.getStringExtra("objectId"));
                }
                break;

            // The returning activity was a region selection.
            case REQUEST_SELECT_REGION:
                // The result was succesful.
                if (result == RESULT_OK) {
                    regionView.setText(data.getStringExtra("displayName"));
                    regionObjectPointer = ParseObject.createWithoutData(
                            "Region", data.getStringExtra("objectId"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only one permission was requested with this code, so index 0 is the whole answer. A
            // denial, or a cancelled request with empty arrays, ends the screen with
            // RESULT_CANCELED instead of leaving it without a photo source.
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The gallery is opened.
                    pickFromGallery();
                }
                // The write to external storage permission is not granted.
                else {
                    Intent intent = new Intent();
                    // Setting the result of the activity to cancelled and end it.
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
                return;
            }
            // The length check is required. allPermissionsGranted returns true for an empty array,
            // which is what a cancelled request delivers. Any single denial ends the screen with
            // RESULT_CANCELED.
            case REQUEST_CAMERA: {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && allPermissionsGranted(grantResults)) {
                    takePhoto();
                }
                // The camera permissions are not granted.
                else {
                    Intent intent = new Intent();
                    // Setting the result of the activity to cancelled and end it.
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }
        }
    }

    // Method to attempt the photo upload to Parse.
    public void attemptPhotoUpload() {
        // Converting the input fields into string values.
        String description = descriptionView.getText().toString().trim();
        String specialty = specialtyView.getText().toString().trim();
        String system = systemView.getText().toString().trim();
        String region = regionView.getText().toString().trim();

        // Declaring a boolean variable.
        boolean cancel = false;

        // Declaring a view object.
        View focusView = null;

        // No photo is specified.
        if (!isPhoto) {
            // An alert diaglog appears to inform the user that a photo must be specified.
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_error).setTitle(R.string.AMCE5BQOR)
                    .setMessage(R.string.A6LLKKN6Q).show();

            // Cancelling the upload.
            cancel = true;
        }
        // No description is specified.
        else if (TextUtils.isEmpty(description)) {
            // An alert diaglog appears to inform the user that a description must be specified.
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_error).setTitle(R.string.AMCE5BQOR)
                    .setMessage(R.string.AS4RG9MLQ).show();

            // Setting the first field to be highlighted.
            focusView = descriptionView;
            // The checks stop at the first missing item, so only one dialog appears per attempt.
            // Only the description gets focus, because the other fields open picker screens when
            // clicked.
            cancel = true;
        }
        // No specialty is specified.
        else if (TextUtils.isEmpty(specialty) || specialtyObjectPointer == null) {
            // An alert diaglog appears to inform the user that a specialty must be specified.
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_error).setTitle(R.string.AMCE5BQOR)
                    .setMessage(R.string.AQEZ9SK3K).show();

            // The field text alone is not enough. A pointer must also exist, because the pointer,
            // not the text, is what gets saved on the Photo object.
            cancel = true;
        }
        // No system is specified.
        else if (TextUtils.isEmpty(system) || systemObjectPointer == null) {
            // An alert diaglog appears to inform the user that a system must be specified.
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_error).setTitle(R.string.AMCE5BQOR)
                    .setMessage(R.string.AEMH51EO4).show();
            cancel = true;
        }
        // No region is specified.
        else if (TextUtils.isEmpty(region) || regionObjectPointer == null) {
            // An alert diaglog appears to inform the user that a region must be specified.
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_error).setTitle(R.string.AMCE5BQOR)
                    .setMessage(R.string.AWX4GN9KT).show();
            cancel = true;
        }

        // Checking if something is missing or incorrect, focusing the first form field
        // with an error, or no error has been detected.
        if (cancel) {
            // Focusing on the first form field with an error.
            if (focusView != null) {
                // focusView stays null for the missing-photo, specialty, system and region cases,
                // so nothing is focused for them.
                focusView.requestFocus();
            }
        }
        else {
            // Showing the progress.
            isBusy = true;
            // isBusy is set before the asynchronous saves start, so Back is blocked for the whole
            // upload.
            showProgress(true);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // isPhoto becomes true only after an edited image was set on photoView. The drawable
            // read here is therefore that edited image. The longer side is capped at 2048 pixels
            // before upload.
            Bitmap bitmap = resizeBitmap(
                    ((BitmapDrawable) photoView.getDrawable()).getBitmap(), 2048);
            // The bitmap is re-encoded as JPEG at quality 95. This output, not the editor's
            // quality-100 file, is what gets uploaded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            byte[] byteArray = stream.toByteArray();
            final ParseFile imageFile = new ParseFile("file.jpg", byteArray, "image/jpeg");
            // The upload runs in two steps. The image file is saved first, and only on success is
            // the Photo row created pointing at it. If the file save fails, no Photo object is
            // written. isBusy is cleared only inside these callbacks, so Back stays disabled until
            // one of them runs.
            imageFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The caption was taken when the form passed validation; the three pointers
                    // are fields, read here with the values they have when the file save ends.
                    if (e == null) {
                        // Creating the parse object.
                        ParseObject photoObject = new ParseObject("Photo");
                        photoObject.put("image", imageFile);
                        photoObject.put("caption", description);
                        photoObject.put("specialty", specialtyObjectPointer);
                        photoObject.put("system", systemObjectPointer);
                        photoObject.put("region", regionObjectPointer);
                        photoObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException pe) {
                                // The app is no longer busy.
                                isBusy = false;

                                // The progress is no longer displayed.
                                showProgress(false);

                                // The request was succesful.
                                if (pe == null) {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("user", ParseUser.getCurrentUser().getObjectId());
                                    params.put("profession", ParseUser.getCurrentUser()
                                            .getParseObject("profession").getObjectId());
                                    params.put("specialty", ParseUser.getCurrentUser()
                                            .getParseObject("specialty").getObjectId());
                                    params.put("country", ParseUser.getCurrentUser()
                                            .getParseObject("country").getObjectId());
                                    FlurryAgent.logEvent("The image has been posted", params);
                                    Answers.getInstance().logCustom(new CustomEvent("The image has" +
                                                    " been posted")
                                            .putCustomAttribute("user", ParseUser
                                                    .getCurrentUser().getObjectId())
                                            .putCustomAttribute("profession", ParseUser
                                                    .getCurrentUser().getParseObject("profession")
                                                    .getObjectId())
                                            .putCustomAttribute("specialty", ParseUser
                                                    .getCurrentUser().getParseObject("specialty")
                                                    .getObjectId())
                                            .putCustomAttribute("country", ParseUser
                                                    .getCurrentUser().getParseObject("country")
                                                    .getObjectId()));

                                    Intent intent = new Intent();

                                    // Setting the result of the activity to success and end it.
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                                // An error occurred.
                                else {
                                    // The message is looked up by resource name: "e" followed by
                                    // the ParseException code. For example, code 100 reads the
                                    // string named "e100". Negative codes are mapped to "e0". The
                                    // dialog is skipped once the activity is finishing, because a
                                    // dialog cannot be shown on a finishing window.
                                    if (!isFinishing()) {
                                        // An alert diaglog appears to inform the user that the
                                        // photo upload is not complete.
                                        new AlertDialog.Builder(PhotoUploadActivity.this)
                                                .setIcon(R.drawable.ic_error)
                                                .setTitle(R.string.AMCE5BQOR)
                                                .setMessage(getString(getResources().getIdentifier(
                                                        "e" + String
                                                                .valueOf((pe.getCode() >= 0) ?
                                                                        pe.getCode() : 0),
                                                        "string", getPackageName()))).show();
                                    }
                                }
                            }
                        });
                    }
                    // An error occurred.
                    else {
                        // The app is no longer busy and the progress is no longer displayed.
                        isBusy = false;
                        // Both failure paths clear isBusy and hide the progress before showing the
                        // error, so the user can retry from the menu or leave with Back.
                        showProgress(false);
                        // Same code-to-message lookup as for the object save. Here the failure
                        // happened while uploading the image file, before any Photo object was
                        // created.
                        if (!isFinishing()) {
                            // An alert diaglog appears to inform the user that the photo upload is
                            // not complete.
                            new AlertDialog.Builder(PhotoUploadActivity.this)
                                    .setIcon(R.drawable.ic_error)
                                    .setTitle(R.string.AMCE5BQOR)
                                    .setMessage(getString(getResources().getIdentifier(
                                            "e" + String.valueOf((e.getCode() >= 0) ?
                                                    e.getCode() : 0),
                                            "string", getPackageName()))).show();
                        }
                    }
                }
            });
        }
    }

    // Method to take a photo from the Android camera.
    private void takePhoto() {
        // Creating a new intent for the Android camera app.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensuring that there is a camera activity to capture the image.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Checking that we have a destination where the image can be saved.
            File photo = getNextFileName();
            // If no camera app resolves or no destination file can be named, nothing happens and
            // no message is shown.
            if (photo != null) {
                // Getting the URI reference to the photo.
                currentPhotoUri = Uri.parse("file:" + photo.getAbsolutePath());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                startActivityForResult(intent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    // Method to pick a photo from the Android gallery.
    private void pickFromGallery() {
        // Creating a new intent for the Android gallery app.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image MIME type is accepted. The choice of app is left to the system.
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_SELECT_IMAGE);
    }

    // Method to start the Aviary Android SDK.
    private void startFeather(Uri photoUri) {
        // When external storage is not mounted, the editor is not started and no message appears.
        // The dialog below covers only a missing destination file.
        if (isExternalStorageAvailable()) {
            // Checking that we have a destination where the image can be saved.
            File photoFile = getNextFileName();
            if (photoFile != null) {
                // The editor writes to a fresh timestamped file instead of overwriting the source
                // image. The source may be a gallery URI that this screen does not own.
                String photoPath = photoFile.getAbsolutePath();

                // Allowing the user to edit the photo.
                Intent intent = new AdobeImageIntent.Builder(PhotoUploadActivity.this)
                        .setData(photoUri)
                        .withOutput(Uri.parse("file://" + photoPath))
                        .withOutputFormat(Bitmap.CompressFormat.JPEG)
                        .withOutputQuality(100)
                        .withNoExitConfirmation(true)
                        .build();
                startActivityForResult(intent, REQUEST_EDIT_IMAGE);
            }
            else {
                if (!isFinishing()) {
                    // An alert diaglog appears to inform the user that the external storage is
                    // not available.
                    new AlertDialog.Builder(this).setIcon(R.drawable.ic_error)
                            .setTitle(R.string.AMCE5BQOR)
                            .setMessage(R.string.A04EDRJH4).show();
                }
            }
        }
    }

    // Method to check if the external storage is available.
    private boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Method to obtain the next available file name.
    private File getNextFileName() {
        // Creating a new file variable and set its value to null.
        File mediaFile = null;

        // Getting the photo folder.
        File mediaFolder = createFolder();
        // createFolder can fall back to the storage root, so the exists() check is the guard. When
        // it fails, null is returned, and callers treat null as "no destination".
        if (mediaFolder != null && mediaFolder.exists()) {
            // Performing a time stamp.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            // Creating the file name.
            String imageFileName = "JPEG_" + timeStamp + ".jpg";

            // Specifying the path of the file.
            mediaFile = new File(mediaFolder, imageFileName);
        }
        return mediaFile;
    }

    // Method to create the photo folder.
    private File createFolder() {
        // Creating a new file variable and set its value to null.
        File folder = null;

        // Assigning the Pictures path.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
            // getExternalStoragePublicDirectory exists only from API level 8. Older systems use
            // the storage root directly.
            folder = Environment.getExternalStorageDirectory();
        }
        else {
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }

        // Unavailability of file.
        if (folder == null){
            // The fallback chain is Pictures/aviary, then the external storage root when Pictures
            // is unavailable or the subfolder cannot be made. This method never returns the
            // Pictures folder itself.
            folder = Environment.getExternalStorageDirectory();
        }
        else{
            // Creating a directory if one does not exist.
            File aviaryFolder = new File(folder, "aviary");
            if(!aviaryFolder.exists()){
                if(!aviaryFolder.mkdirs()){
                    // mkdirs returning false means the subfolder could not be created. Files then
                    // go to the storage root.
                    folder = Environment.getExternalStorageDirectory();
                }
                else{
                    folder = aviaryFolder;
                }
            }
            else{
                folder = aviaryFolder;
            }
        }
        return folder;
    }

    // Method to resize a bitmap to a maximum value.
    public Bitmap resizeBitmap(Bitmap bitmap, int maxValue) {
        // The aspect ratio is kept and only the longer side is limited. Images already within
        // maxValue on both sides keep their size.
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int newWidth = bitmapWidth;
        int newHeight = bitmapHeight;

        // Checking if resizing is needed.
        if (bitmapWidth > maxValue || bitmapHeight > maxValue) {
            // The width is greater than the height.
            if (bitmapWidth > bitmapHeight) {
                newWidth = maxValue;
                // The multiplication comes before the division so integer arithmetic keeps
                // precision. For example, 4000x3000 with maxValue 2048 gives 2048 by
                // 3000*2048/4000 = 1536.
                newHeight = bitmapHeight * maxValue / bitmapWidth;
            }
            // The height is greater than the width or the width is identical to the height.
            else {
                // Square and portrait images cap the height. For example, 3000x4000 gives 1536 by
                // 2048, and 3000x3000 gives 2048 by 2048.
                newHeight = maxValue;
                newWidth = bitmapWidth * maxValue / bitmapHeight;
            }
        }

        // The bitmap gets scaled.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    // Method to show the progress.
    public void showProgress(final boolean show) {
        // INVISIBLE rather than GONE keeps the progress bar's space in the layout, so the form
        // does not shift when it appears.
        progressBarView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    // Method to determine if all permissions have been granted.
    public static boolean allPermissionsGranted(final int[] grantResults) {
        // Only PERMISSION_DENIED fails the check. An empty array yields true, so callers must test
        // the length themselves.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
}
