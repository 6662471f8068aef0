/*
 * Lists the users who liked one photo and lets the signed-in user follow or unfollow each of them.
 * The query factory selects "like" Activity objects for the photo, with their "fromUser" included,
 * so each list item is an Activity and the person shown is its fromUser. getItemView fills a
 * recycled row from that user and wires a follow button. The button saves or deletes "follow"
 * Activity objects on click, and a background lookup sets its starting state. Its selected flag
 * means "following", and its tag holds the bound user's objectId.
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

public class UserListFavoritesAdapter extends ParseQueryAdapter<ParseObject> {

    /**
     * The bundle must carry a Photo objectId under "objectId". It is read each time the factory
     * builds a query.
     */
    public UserListFavoritesAdapter(Context context, final Bundle bundle) {
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {
                // Inner query of inactive users. Likes whose fromUser matches it are dropped, so
                // only likes from active accounts remain.
                ParseQuery<ParseUser> inactiveUserQuery = ParseUser.getQuery();
                inactiveUserQuery.whereEqualTo("isActive", false);
                ParseQuery<ParseObject> userListQuery = ParseQuery.getQuery("Activity");
                // Including fromUser returns the liker's fields with each Activity, and
                // getItemView reads them without a fetch.
                userListQuery.include("fromUser");
                userListQuery.whereDoesNotMatchQuery("fromUser", inactiveUserQuery);
                // Matches on a pointer built from the id alone, so the Photo itself is never
                // fetched.
                userListQuery.whereEqualTo("photo", ParseObject.createWithoutData("Photo", bundle.getString("objectId")));
                userListQuery.whereEqualTo("type", "like");
                userListQuery.orderByDescending("createdAt");
                userListQuery.setLimit(1000);
                // Results may be delivered twice, once from cache and once from the server.
                userListQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                return userListQuery;
            }
        });
    }

    @Override
    public View getNextPageView(View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(getContext(), R.layout.loading_more, null);
        }
        return view;
    }

    @Override
    public View getItemView(ParseObject activityObject, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(getContext(), R.layout.user_list, null);
        }
        super.getItemView(activityObject, view, parent);

        /*
         * profilePhoto
         */
        final ParseImageView profilePhoto = (ParseImageView) view.findViewById(R.id.profile_photo);
        // Shows the default image until the liker's file has loaded.
        profilePhoto.setPlaceholder(view.getResources().getDrawable(R.drawable.pl_profile_photo));
        // Relies on include("fromUser") having loaded the user's fields. Reading them from a bare
        // pointer would fail.
        final ParseObject userObject = activityObject.getParseObject("fromUser");
        ParseFile profilePictureFile = userObject.getParseFile("profilePicture");
        if (profilePictureFile != null) {
            profilePhoto.setParseFile(profilePictureFile);
            profilePhoto.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] bytes, ParseException e) {

                }
            });
        } else {
            // A null file clears any photo left over from the row's earlier user.
            profilePhoto.setParseFile(null);
        }

        /*
         * username
         */
        TextView username = (TextView) view.findViewById(R.id.username);
        username.setText("@" + userObject.getString("username"));

        /*
         * fullName
         */
        TextView fullName = (TextView) view.findViewById(R.id.full_name);
        fullName.setText("".equals(userObject.getString("fullName")) ? "" : userObject.getString("fullName"));

        /*
         * follow
         */
        final ImageButton personAddButton = (ImageButton) view.findViewById(R.id.icon_person_add);
        // Stores the bound user's id, which the state callback checks before touching the button.
        personAddButton.setTag(userObject.getObjectId());
        personAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Selected means already following, so this tap unfollows. The state flips at
                // once, and the button stays disabled until the server answers.
                if (personAddButton.isSelected()) {
                    personAddButton.setSelected(false);
                    personAddButton.setEnabled(false);
                    ParseQuery<ParseObject> activityQuery = ParseQuery.getQuery("Activity");
                    activityQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                    activityQuery.whereEqualTo("toUser", userObject);
                    activityQuery.whereEqualTo("type", "follow");
                    // Finds every follow from the current user to this user, so duplicates are
                    // removed together.
                    activityQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            personAddButton.setEnabled(true);
                            if (e == null) {
                                // With no match nothing is deleted, and the button stays
                                // unselected.
                                if (!objects.isEmpty()) {
                                    personAddButton.setEnabled(false);
                                    ParseObject.deleteAllInBackground(objects, new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            personAddButton.setEnabled(true);
                                            // The delete failed, so the button returns to
                                            // "following".
                                            if (e != null) {
                                                // Your resource was available, but for some reason a parse error occurred
                                                // Change the button to indicate you are still following the user
                                                personAddButton.setSelected(true);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // Your resource was available, but for some reason a parse error occurred
                                // Change the button to indicate you are still following the user
                                personAddButton.setSelected(true);
                            }
                        }
                    });
                } else {
                    // Follows: the button shows "following" before the save and reverts if it
                    // fails.
                    personAddButton.setSelected(true);
                    personAddButton.setEnabled(false);
                    final ParseObject activity = new ParseObject("Activity");
                    activity.put("fromUser", ParseUser.getCurrentUser());
                    activity.put("toUser", userObject);
                    activity.put("type", "follow");
                    activity.saveInBackground(new SaveCallback() {
                        public void done(ParseException e) {
                            personAddButton.setEnabled(true);
                            if (e == null) {
                                // Analytics are logged only once the follow is saved.
                                FlurryAgent.logEvent("The user has started following an user");
                                Answers.getInstance().logCustom(new CustomEvent("The user has started following an user"));
                            } else {
                                personAddButton.setSelected(false);
                            }
                        }
                    });
                }
            }
        });
        // Set follow buttons state
        if (!userObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
            // Reset to enabled and not following before asking the server, so a reused row shows
            // no stale state.
            personAddButton.setVisibility(View.VISIBLE);
            // A recycled row may still show the state of the user it showed before.
            personAddButton.setEnabled(true);
            personAddButton.setSelected(false);

            ParseQuery<ParseObject> activityQuery = ParseQuery.getQuery("Activity");
            activityQuery.include("fromUser");
            activityQuery.include("toUser");
            activityQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
            activityQuery.whereEqualTo("toUser", userObject);
            activityQuery.whereEqualTo("type", "follow");
            // A cached answer, if present, is delivered first and then replaced by the network
            // answer.
            if (activityQuery.hasCachedResult()) {
                activityQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            } else {
                activityQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            }
            // When no follow exists, getFirst reports OBJECT_NOT_FOUND instead of a null object.
            activityQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // Drops a late answer for the user that a recycled row showed before.
                    if (!userObject.getObjectId().equals(personAddButton.getTag())) {
                        // Example: the row now shows user B and its tag is B's id, while this
                        // answer is for A. The ids differ, so the answer is dropped.
                        return;
                    }
                    if (e == null) {
                        // If a follow ParseObject has been found, change the follow button to following
                        personAddButton.setSelected(true);
                    } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        // If no follow ParseObject has been found, change the follow button to not following
                        personAddButton.setSelected(false);
                    } else {
                        // Other errors leave the state unknown, so tapping is blocked.
                        personAddButton.setEnabled(false);
                    }
                }
            });
        } else {
            // The signed-in user's own row hides the button but keeps its space in the layout.
            personAddButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }

}
