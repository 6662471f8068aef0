/*
 * Lists active, email-verified users other than the current one whose "keywords" field contains
 * the lowercased "searchText" from the bundle, sorted by username in descending order. Each row
 * shows a photo, an "@" handle, a full name and a follow toggle. The query factory feeds the base
 * adapter, getNextPageView supplies the loading row, and getItemView binds each row. The toggle's
 * selected state means the current user follows that row's user. A click flips it at once and
 * disables the button while an "Activity" follow record is saved or deleted, then restores the old
 * state on failure. A background lookup sets the initial state, and the button tag holds the row
 * user's id so late answers for a recycled row are dropped.
 */
package com.dranonex.dranonex;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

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

public class UserListSearchAdapter extends ParseQueryAdapter<ParseUser> {

    public UserListSearchAdapter(Context context, final Bundle bundle) {

        super(context, new ParseQueryAdapter.QueryFactory<ParseUser>() {
            public ParseQuery<ParseUser> create() {

                ParseQuery userListQuery = ParseUser.getQuery();
                // Excludes the current user from the results.
                userListQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
                userListQuery.whereEqualTo("emailVerified", true);
                userListQuery.whereEqualTo("isActive", true);
                // The search is lowercased first, so typing "Ana" looks for "ana" inside the
                // keywords value.
                userListQuery.whereContains("keywords", (bundle.getString("searchText")).toLowerCase());
                userListQuery.orderByDescending("username");

                userListQuery.setLimit(1000);

                // The base adapter may get results twice, first from the cache and then from the
                // network.
                userListQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

                return userListQuery;
            }
        });
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {

        // A new loading row is inflated only when there is no view to reuse.
        if (v == null)
            v = View.inflate(getContext(), R.layout.loading_more, null);

        return v;
    }

    @Override
    public View getItemView(final ParseUser userObject, View view, ViewGroup parent) {

        if (view == null)
            view = View.inflate(getContext(), R.layout.user_list, null);

        // The base adapter applies its own binding to the same view before the fields below are
        // set.
        super.getItemView(userObject, view, parent);

        ParseImageView profilePicture = (ParseImageView) view.findViewById(R.id.profile_photo);
        profilePicture.setPlaceholder(view.getResources().getDrawable(R.drawable.pl_profile_photo));

        // Fields are read only from a fetched user, and an unfetched user shows the placeholder.
        ParseFile userPhotoFile = userObject.isDataAvailable() ? userObject.getParseFile("profilePicture") : null;

        if (userPhotoFile != null) {
            profilePicture.setParseFile(userPhotoFile);
            profilePicture.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] bytes, ParseException e) {
                }
            });
        } else {
            // Clearing the file stops a recycled row from keeping the previous user's photo.
            profilePicture.setParseFile(null);
        }

        TextView usernameView = (TextView) view.findViewById(R.id.username);
        usernameView.setText("@" + userObject.getString("username"));

        TextView fullNameView = (TextView) view.findViewById(R.id.full_name);
        fullNameView.setText("".equals(userObject.getString("fullName")) ? "" : userObject.getString("fullName"));

        final ImageButton personAddButton = (ImageButton) view.findViewById(R.id.icon_person_add);
        // The tag marks the user this row currently shows, and the follow-state callback compares
        // against it.
        personAddButton.setTag(userObject.getObjectId());

        personAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Selected means following, so this click unfollows.
                if (personAddButton.isSelected()) {

                    // The flip shows at once, and disabling the button blocks a repeat click until
                    // the request answers.
                    personAddButton.setSelected(false);
                    personAddButton.setEnabled(false);

                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Activity");

                    query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                    query.whereEqualTo("toUser", userObject);
                    query.whereEqualTo("type", "follow");
                    // All follow records between the two users are fetched and then deleted
                    // together, duplicates included.
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> followingList, ParseException error) {

                            personAddButton.setEnabled(true);

                            if (error == null) {

                                // An empty list leaves the button unselected with nothing to
                                // delete.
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
                    // This branch follows: the toggle shows following right away and is disabled
                    // until the save answers.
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

                            // If the save fails, the toggle goes back to not following.
                            if (e != null)
                                personAddButton.setSelected(false);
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

            // Uses cache then network only when a cached answer exists. Otherwise it waits for the
            // network answer alone.
            query.setCachePolicy(query.hasCachedResult() ? ParseQuery.CachePolicy.CACHE_THEN_NETWORK : ParseQuery.CachePolicy.NETWORK_ONLY);

            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException error) {
                    // Drops a late answer for the user that a recycled row showed before.
                    if (!userObject.getObjectId().equals(personAddButton.getTag())) {
                        return;
                    }

                    // A record found means following, and OBJECT_NOT_FOUND means not following.
                    // Any other error leaves the state unknown, so the button is disabled.
                    if (error == null)
                        personAddButton.setSelected(true);

                    else if (error.getCode() == ParseException.OBJECT_NOT_FOUND)
                        personAddButton.setSelected(false);

                    else
                        personAddButton.setEnabled(false);
                }
            });
        } else {
            // INVISIBLE hides the toggle on the user's own row but keeps its space in the layout.
            personAddButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
