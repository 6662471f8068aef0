/*
 * Lists the active, email-verified users of one specialty and lets the current user follow or
 * unfollow each of them. The query factory reads the specialty id from the bundle each time the
 * list loads, and the adapter pages the results into rows. Binding a row shows the user's picture
 * and names, then asks the Activity class whether a follow row from the current user to this user
 * exists, and shows that answer as the button's selected state. A click flips that state at once,
 * then creates or deletes Activity rows, and flips it back if the server call fails.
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

public class UserListSpecialtyAdapter extends ParseQueryAdapter<ParseUser> {

    public UserListSpecialtyAdapter(final Context context, final Bundle bundle) {
        super(context, new ParseQueryAdapter.QueryFactory<ParseUser>() {
            public ParseQuery<ParseUser> create() {
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                query.include("specialty");
                // The bundle must hold the specialty id under objectId; createWithoutData turns it
                // into a pointer without fetching anything, so users match on that reference.
                query.whereEqualTo("specialty", ParseObject.createWithoutData("Specialty", bundle.getString("objectId")));
                query.whereEqualTo("emailVerified", true);
                query.whereEqualTo("isActive", true);
                query.orderByDescending("createdAt");
                // At most 1000 users come back, newest accounts first; with the cache-then-network
                // policy the list can be filled twice, first from the cache and then from the
                // server.
                query.setLimit(1000);
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                return query;
            }
        });
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {
        // Reuses a recycled footer view and inflates the loading row only when none is given.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.loading_more, null);
        }
        return v;
    }

    @Override
    public View getItemView(final ParseUser userObject, View v, ViewGroup parent) {
        if (v == null) {
            v = View.inflate(getContext(), R.layout.user_list, null);
        }
        // Lets the base adapter do its own binding on this row before the fields below are set.
        super.getItemView(userObject, v, parent);

        ParseImageView profilePicture = (ParseImageView) v.findViewById(R.id.profile_photo);
        // The placeholder is set first so it shows whenever no file is loaded for this user.
        profilePicture.setPlaceholder(v.getResources().getDrawable(R.drawable.pl_profile_photo));
        ParseFile image = null;
        // The picture field is read only when the user object holds fetched data; otherwise the
        // row keeps the placeholder.
        if (userObject.isDataAvailable()) {
            image = userObject.getParseFile("profilePicture");
        }
        if (image != null) {
            profilePicture.setParseFile(image);
            profilePicture.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] bytes, ParseException e) {

                }
            });
        } else {
            // Clearing the file keeps a recycled row from showing the previous user's picture.
            profilePicture.setParseFile(null);
        }

        TextView username = (TextView) v.findViewById(R.id.username);
        username.setText("@" + userObject.getString("username"));

        TextView fullName = (TextView) v.findViewById(R.id.full_name);
        fullName.setText("".equals(userObject.getString("fullName")) ? "" : userObject.getString("fullName"));

        final ImageButton personAddButton = (ImageButton) v.findViewById(R.id.icon_person_add);
        // The tag carries this user's id so the status callback below can tell whether the row
        // still belongs to this user.
        personAddButton.setTag(userObject.getObjectId());

        // A new listener is set on each binding so the click acts on the user now in this row; the
        // button's selected state at click time decides between unfollow and follow.
        personAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (personAddButton.isSelected()) {
                    // The button flips and locks before the request, so further taps can't start a
                    // second request until the server answers.
                    personAddButton.setSelected(false);
                    personAddButton.setEnabled(false);

                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Activity");
                    query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                    query.whereEqualTo("toUser", userObject);
                    query.whereEqualTo("type", "follow");
                    // A find error selects the button again, because no follow rows were touched.
                    query.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> list, ParseException e) {
                            personAddButton.setEnabled(true);
                            if (e == null) {
                                // An empty list leaves the button unselected, since there is
                                // nothing to delete; deleting every match also removes duplicate
                                // follow rows.
                                if (!list.isEmpty()) {
                                    personAddButton.setEnabled(false);
                                    ParseObject.deleteAllInBackground(list, new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            personAddButton.setEnabled(true);
                                            if (e != null) {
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
                    // Following saves a new Activity row without first looking for an existing
                    // one, so each follow adds a row.
                    personAddButton.setSelected(true);
                    personAddButton.setEnabled(false);

                    ParseObject activity = new ParseObject("Activity");
                    activity.put("fromUser", ParseUser.getCurrentUser());
                    activity.put("toUser", userObject);
                    activity.put("type", "follow");
                    activity.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            personAddButton.setEnabled(true);
                            if (e == null) {
                                /** Flurry Analytics **/
                                FlurryAgent.logEvent("The user has started following an user");

                                /** Crashlytics Answers **/
                                Answers.getInstance().logCustom(new CustomEvent("The user has started following an user"));

                            } else {
                                // A failed save sets the button back to unselected, matching the
                                // server.
                                personAddButton.setSelected(false);
                            }
                        }
                    });
                }

            }
        });

        // The current user's own row gets no follow button; INVISIBLE keeps its space in the
        // layout.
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

            // The cache is consulted only when it already holds a result; in that case the
            // callback may run twice, once from the cache and once from the network, and the later
            // answer is the one that stays.
            query.setCachePolicy(query.hasCachedResult() ? ParseQuery.CachePolicy.CACHE_THEN_NETWORK : ParseQuery.CachePolicy.NETWORK_ONLY);
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject relationObject, ParseException e) {
                    // Drops a late answer for the user that a recycled row showed before.
                    if (!userObject.getObjectId().equals(personAddButton.getTag())) {
                        return;
                    }
                    if (e == null) {
                        personAddButton.setSelected(true);
                    } else {
                        // OBJECT_NOT_FOUND means no follow row exists, which is the not-following
                        // state; any other error disables the button so the user can't toggle a
                        // state that was never read.
                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            personAddButton.setSelected(false);
                        } else {
                            personAddButton.setEnabled(false);
                        }
                    }
                }
            });
        } else {
            personAddButton.setVisibility(View.INVISIBLE);
        }

        return v;
    }
}
