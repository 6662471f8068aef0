/*
 * Shows one photo with its comments and lets the viewer add a comment, delete the photo if they
 * own it, or report it otherwise. The activity copies the photo id and owner id from its launching
 * intent into the arguments of the nested list fragment, which builds the photo header, the
 * comment list and the comment input footer. The activity and the fragment share the public isBusy
 * flag: each background Parse call sets it before starting and clears it in its callback, and back
 * is ignored while it is set. The fragment also raises totalNewComments, which, together with the
 * two favorite flags, decides whether back returns RESULT_OK or RESULT_CANCELED to the caller.
 */
package com.dranonex.dranonex;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity side of the screen: it handles the menu actions, the result sent back to the caller,
 * and visit analytics, while the fragment handles the list and commenting.
 */
public class PhotoDetailActivity extends MyActivity {
    /**
     * Counts comments saved during this visit. It is incremented by the fragment, saved in
     * onSaveInstanceState and restored in onCreate, and any value above zero makes back report
     * RESULT_OK.
     */
    private int totalNewComments = 0;

    /**
     * Set to true around every pending delete, report lookup, report save and comment save; while
     * true, onBackPressed does nothing.
     */
    public Boolean isBusy = false;
    /**
     * Compared with oldIsFavorite in onBackPressed; when the two differ, the caller receives
     * RESULT_OK.
     */
    public Boolean isFavorite = false;
    public Boolean oldIsFavorite = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing fragment itself and adding it again would stack a second
        // copy; on recreation only the counter is restored.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The intent extras are copied into fragment arguments because the fragment reads them
            // through getArguments, which survive the fragment being recreated.
            args.putString("objectId", getIntent().getStringExtra("objectId"));
            args.putString("user", getIntent().getStringExtra("user"));
            PlaceholderFragment fragment = new PlaceholderFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } else {
            // Restores the count written by onSaveInstanceState, so comments added before a
            // rotation still make back return RESULT_OK.
            totalNewComments = savedInstanceState.getInt("totalNewComments");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("totalNewComments", totalNewComments);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to add items to the action bar
        getMenuInflater().inflate(R.menu.photo_detail, menu);
        // Item 0 is shown only when the photo owner's id equals the current user's id, and item 1
        // only when it differs, so exactly one of the two is ever visible.
        menu.getItem(0).setVisible(getIntent().getStringExtra("user").equals(ParseUser.getCurrentUser().getObjectId()));
        menu.getItem(1).setVisible(!getIntent().getStringExtra("user").equals(ParseUser.getCurrentUser().getObjectId()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Delete flow: a confirmation dialog whose positive button deletes the photo through a
            // pointer built from its id alone, so no fetch of the photo is needed first.
            case R.id.delete_photo:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.ATTEKP0JO);
                builder.setPositiveButton(R.string.A7BI1MHHN, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Marked busy before the request starts, so back cannot close the screen
                        // until the delete callback has run.
                        PhotoDetailActivity.this.isBusy = true;
                        ParseObject photo = ParseObject.createWithoutData("Photo", getIntent().getStringExtra("objectId"));
                        photo.deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                PhotoDetailActivity.this.isBusy = false;
                                if (e == null) {
                                    // Send analytics
                                    Map<String, String> analytics = new HashMap<String, String>();
                                    analytics.put("user", ParseUser.getCurrentUser().getObjectId());
                                    analytics.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                                    analytics.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                                    analytics.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                                    FlurryAgent.logEvent("The user has deleted an image", analytics);
                                    Answers.getInstance().logCustom(new CustomEvent("The user has deleted an image")
                                            .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                                            .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                                            .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                                            .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

                                    // The result intent carries no extras; the caller only learns
                                    // from RESULT_OK that something changed, and the screen closes
                                    // because its photo is gone.
                                    Intent data = new Intent();
                                    setResult(RESULT_OK, data);
                                    finish();
                                } else {
                                    // A dialog is shown only if the activity is not already
                                    // closing, since the callback can arrive after the user has
                                    // left.
                                    if (!isFinishing()) {
                                        // The message is looked up by resource name built from the
                                        // error code; for example, code 101 looks for a string
                                        // named "e101", and any negative code falls back to "e0".
                                        new AlertDialog.Builder(PhotoDetailActivity.this).setIcon(R.drawable.ic_error).setTitle(R.string.AMCE5BQOR).setMessage(getString(getResources().getIdentifier("e" + (e.getCode() >= 0 ? e.getCode() : 0), "string", getPackageName()))).show();
                                    }
                                }
                            }
                        });
                    }
                });
                // The negative button only dismisses the dialog; no request is sent and isBusy is
                // left unchanged.
                builder.setNegativeButton(R.string.ABMMP1RKM, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.create().show();
                return true;
            // Report flow: it first looks for an existing report from this user on this photo, and
            // saves a new one only when none exists, so a photo is reported at most once per user
            // through this screen.
            case R.id.report_photo:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.A6EIKMFCG);
                builder.setPositiveButton(R.string.A7BI1MHHN, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PhotoDetailActivity.this.isBusy = true;
                        // The query matches on all four fields that the save below writes, so a
                        // report made earlier is found again.
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Activity");
                        query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                        query.whereEqualTo("photo", ParseObject.createWithoutData("Photo", getIntent().getStringExtra("objectId")));
                        query.whereEqualTo("toUser", ParseObject.createWithoutData(ParseUser.class, getIntent().getStringExtra("user")));
                        query.whereEqualTo("type", "report");
                        // getFirstInBackground reports "no match" as a ParseException with code
                        // OBJECT_NOT_FOUND rather than as a null object, which is why the branches
                        // below key on that code.
                        query.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject activity, ParseException e) {
                                PhotoDetailActivity.this.isBusy = false;
                                // A found report means this user already reported the photo, so a
                                // warning dialog is shown instead of saving again.
                                if (e == null) {
                                    if (!isFinishing()) {
                                        new AlertDialog.Builder(PhotoDetailActivity.this).setIcon(R.drawable.ic_warning).setTitle(R.string.AIEPFMS92).setMessage(R.string.AQSUIKBF5).show();
                                    }
                                } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                    // Busy is cleared by the lookup callback and set again here
                                    // for the save, so back stays blocked until the save finishes
                                    // too.
                                    PhotoDetailActivity.this.isBusy = true;
                                    // The new report records the reporter, the photo pointer, the
                                    // owner pointer and the type "report", mirroring the lookup
                                    // above.
                                    ParseObject saveActivity = new ParseObject("Activity");
                                    saveActivity.put("fromUser", ParseUser.getCurrentUser());
                                    saveActivity.put("photo", ParseObject.createWithoutData("Photo", getIntent().getStringExtra("objectId")));
                                    saveActivity.put("toUser", ParseObject.createWithoutData(ParseUser.class, getIntent().getStringExtra("user")));
                                    saveActivity.put("type", "report");
                                    saveActivity.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            PhotoDetailActivity.this.isBusy = false;
                                            if (e == null) {
                                                // Send analytics
                                                Map<String, String> analytics = new HashMap<String, String>();
                                                analytics.put("user", ParseUser.getCurrentUser().getObjectId());
                                                analytics.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                                                analytics.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                                                analytics.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                                                FlurryAgent.logEvent("The user has reported an image", analytics);
                                                Answers.getInstance().logCustom(new CustomEvent("The user has reported an image")
                                                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                                                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                                                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                                                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

                                                // After the analytics, a confirmation dialog is
                                                // shown; the screen stays open, unlike after a
                                                // delete.
                                                if (!isFinishing()) {
                                                    new AlertDialog.Builder(PhotoDetailActivity.this).setIcon(R.drawable.ic_done).setTitle(R.string.AF7YNENRY).show();
                                                }
                                            } else {
                                                if (!isFinishing()) {
                                                    new AlertDialog.Builder(PhotoDetailActivity.this).setIcon(R.drawable.ic_error).setTitle(R.string.AMCE5BQOR).setMessage(getString(getResources().getIdentifier("e" + (e.getCode() >= 0 ? e.getCode() : 0), "string", getPackageName()))).show();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // Any lookup error other than OBJECT_NOT_FOUND is shown using
                                    // the same code-to-string lookup as the delete path, and
                                    // nothing is saved.
                                    if (!isFinishing()) {
                                        new AlertDialog.Builder(PhotoDetailActivity.this).setIcon(R.drawable.ic_error).setTitle(R.string.AMCE5BQOR).setMessage(getString(getResources().getIdentifier("e" + (e.getCode() >= 0 ? e.getCode() : 0), "string", getPackageName()))).show();
                                    }
                                }
                            }
                        });
                    }
                });
                builder.setNegativeButton(R.string.ABMMP1RKM, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.create().show();
                return true;
            default:
                // Other items, such as the home button, go to the base class.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // While a delete, report, comment or like is in flight, back does nothing at all.
        if (!isBusy) {
            // RESULT_OK is sent when either the favorite state or the comment count changed, so
            // the caller can tell whether anything needs refreshing; both branches finish the
            // activity.
            if (!isFavorite.equals(oldIsFavorite) || totalNewComments > 0) {
                // Favorite state changed or comments have been added
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            } else {
                // Nothing has changed
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        // onStart runs each time the screen becomes visible, including when returning from a
        // profile opened from a comment, so this event is logged once per appearance, not once per
        // creation.
        super.onStart();

        // Send analytics
        Map<String, String> analytics = new HashMap<String, String>();
        // The profession, specialty and country pointers on the current user are read directly
        // here, as in every other analytics block in this class.
        analytics.put("user", ParseUser.getCurrentUser().getObjectId());
        analytics.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        analytics.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        analytics.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("The user is checking image details", analytics);
        Answers.getInstance().logCustom(new CustomEvent("The user is checking image details")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
    }

    @Override
    protected void onStop() {
        // Only calls the base class; it adds nothing when the screen stops.
        super.onStop();
    }

    // Shows the photo as list header, its comments, and a field to add a comment.
    public static class PlaceholderFragment extends ListFragment {
        /**
         * The comment input, found inside the list footer once that footer has been added.
         */
        private EditText comment;
        /**
         * Send button; the text watcher on the comment field and the save callback both toggle
         * whether it is enabled.
         */
        private ImageButton addCommentButton;

        /**
         * A public no-argument constructor lets the system recreate the fragment; its data comes
         * from the arguments set by the activity.
         */
        public PlaceholderFragment() {
            // Empty constructor is required
        }

        /**
         * Builds the list as header, adapter rows and footer. Position 0 is the photo header,
         * positions 1 to getCount() are comments, and getCount() + 1 is the input footer.
         */
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Both adapters receive the same arguments bundle, which holds the photo id and owner
            // id.
            PhotoDetailAdapter adapter = new PhotoDetailAdapter(getActivity(), getArguments());
            final CommentListAdapter listAdapter = new CommentListAdapter(getActivity(), getArguments());

            // The header view comes from the photo adapter and is added before the list adapter is
            // set.
            getListView().addHeaderView(adapter.getView());
            setListAdapter(listAdapter);
            getListView().addFooterView(View.inflate(getActivity(), R.layout.add_comment, null));
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                    // Ignore taps on the photo header and the comment footer
                    if (position < 1 || position > listAdapter.getCount()) {
                        return;
                    }

                    // Send analytics
                    Map<String, String> analytics = new HashMap<String, String>();
                    analytics.put("user", ParseUser.getCurrentUser().getObjectId());
                    analytics.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                    analytics.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                    analytics.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                    FlurryAgent.logEvent("The user wants to go to profile from detail view", analytics);
                    Answers.getInstance().logCustom(new CustomEvent("The user wants to go to profile from detail view")
                            .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                            .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                            .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                            .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

                    // Subtracting 1 turns a list position into an adapter index, because the
                    // header occupies position 0; the profile opened belongs to the comment's
                    // author, not to the photo's owner.
                    ParseObject user = listAdapter.getItem(position - 1).getParseObject("fromUser");
                    Intent intent = new Intent(listAdapter.getContext(), UserDetailActivity.class);
                    intent.putExtra("objectId", user.getObjectId());
                    startActivity(intent);
                }
            });
            // The input views are looked up through the list view because they live in the footer,
            // so these lookups must come after addFooterView.
            comment = (EditText) getListView().findViewById(R.id.add_comment);
            comment.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                public void afterTextChanged(Editable editable) {
                    // The button is enabled only when the text has content after trimming, so a
                    // field holding only spaces keeps it disabled.
                    addCommentButton.setEnabled(comment.getText().toString().trim().length() > 0);
                }
            });
            // The watcher above uses this field, but it only fires on later edits, by which time
            // the field has been assigned here.
            addCommentButton = (ImageButton) getListView().findViewById(R.id.add_comment_button);
            // The button starts disabled because the comment field starts empty.
            addCommentButton.setEnabled(false);
            addCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PhotoDetailActivity) getActivity()).isBusy = true;
                    // Disabling the button during the save stops a second tap from saving the same
                    // comment twice.
                    addCommentButton.setEnabled(false);

                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden using the comment field's window token before the
                    // save starts.
                    imm.hideSoftInputFromWindow(comment.getWindowToken(),0);

                    // Save comment
                    ParseObject activity = new ParseObject("Activity");
                    // The trimmed text is stored, matching the trimmed check that enabled the
                    // button.
                    activity.put("content", comment.getText().toString().trim());
                    activity.put("fromUser", ParseUser.getCurrentUser());
                    activity.put("photo", ParseObject.createWithoutData("Photo", getArguments().getString("objectId")));
                    activity.put("toUser", ParseObject.createWithoutData(ParseUser.class, getArguments().getString("user")));
                    activity.put("type", "comment");
                    activity.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // A rotated screen has detached this fragment while the save ran.
                            if (getActivity() == null) {
                                return;
                            }
                            ((PhotoDetailActivity)getActivity()).isBusy = false;
                            // The button is re-enabled in both outcomes. On success, clearing the
                            // text below triggers the watcher, which disables it again because the
                            // field is empty; on failure, the text remains, so the user can retry.
                            addCommentButton.setEnabled(true);

                            if (e == null) {
                                // Send analytics
                                Map<String, String> analytics = new HashMap<String, String>();
                                analytics.put("user", ParseUser.getCurrentUser().getObjectId());
                                analytics.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
                                analytics.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
                                analytics.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
                                FlurryAgent.logEvent("A new comment has been saved", analytics);
                                Answers.getInstance().logCustom(new CustomEvent("A new comment has been saved")
                                        .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                                        .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                                        .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                                        .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

                                ((PhotoDetailActivity)getActivity()).totalNewComments++;
                                // The counter shows the layout's " " until the photo is loaded;
                                // then the first new one shows "1". Otherwise the shown number
                                // goes up by one, for example "4" becomes "5".
                                TextView totalComments = (TextView) getListView().findViewById(R.id.total_comments);
                                // parseInt expects the counter to hold either the layout's " " or
                                // a plain number.
                                totalComments.setText(Integer.toString((totalComments.getText().toString().equals(" ") ? 1 : Integer.parseInt(totalComments.getText().toString()) + 1)));
                                ((ParseQueryAdapter<?>) getListAdapter()).loadObjects();
                                comment.getText().clear();
                                // Removing focus from the field after clearing it avoids reopening
                                // the keyboard on a field that is now empty.
                                comment.clearFocus();
                                // Always-scroll transcript mode combined with stacking from the
                                // bottom keeps the list pinned to its end, where the reloaded new
                                // comment and the input footer sit.
                                getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                getListView().setStackFromBottom(true);
                            } else {
                                // The save error is shown with the same "e" + code string lookup
                                // as the activity's error paths, resolved through the fragment's
                                // host activity.
                                if (!getActivity().isFinishing()) {
                                    new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_error).setTitle(R.string.AMCE5BQOR).setMessage(PlaceholderFragment.this.getString(getActivity().getResources().getIdentifier("e" + (e.getCode() >= 0 ? e.getCode() : 0), "string", getActivity().getPackageName()))).show();
                                }
                            }
                        }
                    });
                }
            });
        }
    }
}
