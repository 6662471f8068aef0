/*
 * Lists the active, email-verified users whose profession pointer matches the "objectId" string in
 * the bundle, newest accounts first, and shows each one as a row with a photo, an "@" handle, a
 * full name and a follow toggle. The query factory builds the query for the base adapter,
 * getNextPageView supplies the row shown while more pages load, and getItemView binds each row and
 * wires its toggle. The toggle's selected state means the current user follows that row's user. A
 * click flips it at once and disables the button while an "Activity" record of type "follow" is
 * saved or deleted, then restores the old state if the request fails. When the row is bound, a
 * background lookup sets the initial state, and the button tag holds the row user's id so answers
 * meant for a recycled row's earlier user are ignored.
 */
package com.dranonex.dranonex;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class UserListProfessionAdapter extends ParseQueryAdapter<ParseUser> {

    public UserListProfessionAdapter(Context context, final Bundle bundle) {

        super(context, new ParseQueryAdapter.QueryFactory<ParseUser>() {
            public ParseQuery<ParseUser> create() {

                ParseQuery userListQuery = ParseUser.getQuery();
                userListQuery.include("profession");
                // createWithoutData builds a pointer from the id alone, so users are matched on
                // the profession reference without fetching the Profession record first.
                userListQuery.whereEqualTo("profession", ParseObject.createWithoutData("Profession", bundle.getString("objectId")));
                userListQuery.whereEqualTo("emailVerified", true);
                userListQuery.whereEqualTo("isActive", true);
                userListQuery.orderByDescending("createdAt");

                userListQuery.setLimit(1000);

                // With CACHE_THEN_NETWORK the adapter can receive results twice: first from the
                // local cache, then again from the network.
                userListQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

                return userListQuery;
            }
        });
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {

        // A recycled view is reused as is, and a new view is inflated only when none is passed in.
        if (v == null)
            v = View.inflate(getContext(), R.layout.loading_more, null);

        return v;
    }

    @Override
    public View getItemView(final ParseUser userObject, View view, ViewGroup parent) {

        if (view == null)
            view = View.inflate(getContext(), R.layout.user_list, null);

        // Lets the base adapter apply its own binding to the same view before the fields below are
        // set.
        super.getItemView(userObject, view, parent);

        ParseImageView profilePicture = (ParseImageView) view.findViewById(R.id.profile_photo);
        // The placeholder shows while the photo loads and stays when the user has no photo.
        profilePicture.setPlaceholder(view.getResources().getDrawable(R.drawable.pl_profile_photo));

        // Fields are read only from a user whose data is fetched, so an unfetched user falls
        // through to the placeholder instead of being read.
        ParseFile userPhotoFile = userObject.isDataAvailable() ? userObject.getParseFile("profilePicture") : null;

        if (userPhotoFile != null) {
            profilePicture.setParseFile(userPhotoFile);
            // The callback does nothing because the image view shows the loaded bytes itself.
            profilePicture.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] bytes, ParseException e) {
                }
            });
        } else {
            // Clearing the file keeps a recycled row from showing the previous user's photo.
            profilePicture.setParseFile(null);
        }

        TextView usernameView = (TextView) view.findViewById(R.id.username);
        // A username of "ana" is shown as "@ana".
        usernameView.setText("@" + userObject.getString("username"));

        TextView fullNameView = (TextView) view.findViewById(R.id.full_name);
        fullNameView.setText("".equals(userObject.getString("fullName")) ? "" : userObject.getString("fullName"));

        final ImageButton personAddButton = (ImageButton) view.findViewById(R.id.icon_person_add);
        // The tag records which user this row currently shows, and the follow-state callback below
        // checks it.
        personAddButton.setTag(userObject.getObjectId());

        personAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Selected means already following, so this branch unfollows.
                if (personAddButton.isSelected()) {

                    // The state flips before the request finishes, and the button is disabled so a
                    // second click can't start a second request meanwhile.
                    personAddButton.setSelected(false);
                    personAddButton.setEnabled(false);

                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Activity");

                    query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                    query.whereEqualTo("toUser", userObject);
                    query.whereEqualTo("type", "follow");
                    // Every matching follow record is fetched, so deleting the whole list also
                    // removes duplicate follows.
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> followingList, ParseException error) {

                            // The button is re-enabled on any answer and is disabled again below
                            // only while a delete runs.
                            personAddButton.setEnabled(true);

                            if (error == null) {

                                // An empty list means there was nothing to delete, so the button
                                // stays unselected.
                                if (!followingList.isEmpty()) {

                                    personAddButton.setEnabled(false);

                                    ParseObject.deleteAllInBackground(followingList, new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {

                                            personAddButton.setEnabled(true);

                                            // If the delete fails, the toggle goes back to
                                            // following.
                                            if (e != null)
                                                personAddButton.setSelected(true);
                                        }
                                    });
                                }

                            } else {
                                // If the lookup fails, the toggle is restored to following.
                                personAddButton.setSelected(true);
                            }
                        }
                    });

                } else {
                    // This branch follows: the toggle shows following right away and is locked
                    // until the new record is saved.
                    personAddButton.setSelected(true);
                    personAddButton.setEnabled(false);

                    ParseObject followObject = new ParseObject("Activity");

                    followObject.put("fromUser", ParseUser.getCurrentUser());
                    followObject.put("toUser", userObject);
                    followObject.put("type", "follow");
                    followObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            personAddButton.setEnabled(true);

                            //Si no hay error, se lo trackeo esto en Flurry y en Crashlytics
                            if (e == null) {

                                // The follow is logged to both analytics services only after the
                                // save succeeds.
                                FlurryAgent.logEvent("The user has started following an user");
                                Answers.getInstance().logCustom(new CustomEvent("The user has started following an user"));

                            } else {

                                // If the save fails, the toggle goes back to not following.
                                personAddButton.setSelected(false);
                            }
                        }
                    });
                }
            }
        });

        //No muestro el botón para seguirme a mí mismo
        if (!userObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {

            personAddButton.setVisibility(View.VISIBLE);
            // A recycled row may still show the state of the user it showed before.
            personAddButton.setEnabled(true);
            personAddButton.setSelected(false);

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Activity");

            query.include("fromUser");
            query.include("toUser");
            query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
            query.whereEqualTo("toUser", userObject);
            query.whereEqualTo("type", "follow");

            // When a cached answer exists, the callback may run twice, first with the cached
            // answer and then with the network answer. Otherwise only the network answer arrives.
            query.setCachePolicy(query.hasCachedResult() ? ParseQuery.CachePolicy.CACHE_THEN_NETWORK : ParseQuery.CachePolicy.NETWORK_ONLY);

            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException error) {
                    // Drops a late answer for the user that a recycled row showed before.
                    if (!userObject.getObjectId().equals(personAddButton.getTag())) {
                        return;
                    }

                    // A record found means following, and OBJECT_NOT_FOUND means no follow record
                    // exists. Any other error disables the button, so it can't be toggled from an
                    // unknown state.
                    if (error == null)
                        personAddButton.setSelected(true);

                    else if (error.getCode() == ParseException.OBJECT_NOT_FOUND)
                        personAddButton.setSelected(false);

                    else
                        personAddButton.setEnabled(false);
                }
            });
        } else {
            // INVISIBLE hides the button on the current user's own row but keeps its space, so
            // every row keeps the same layout.
            personAddButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
