/*
 * Backs a paged list of the users who follow a given user, with a button on each row that lets the
 * signed-in user follow or unfollow that follower. The query factory reads "Activity" records of
 * type "follow" whose toUser is the user named by the "objectId" bundle entry, newest first.
 * getItemView renders the included fromUser of each record. Each row's button carries its shown
 * user's objectId as a tag. The click handler and the follow-state lookup both work on "Activity"
 * records from the current user to that user, and the lookup checks the tag to ignore answers
 * meant for a row that has since been reused. A bundle with "objectId" and a signed-in current
 * user are required.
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

/**
 * Rows are follow records, not users; the follower shown in a row is the record's fromUser
 * pointer.
 */
public class UserListFollowersAdapter extends ParseQueryAdapter<ParseObject> {

    /**
     * The anonymous factory captures params and reads "objectId" from it whenever the adapter
     * builds its query.
     */
    public UserListFollowersAdapter(final Context context, final Bundle params) {

        // Lists the active users who follow the user given by "objectId"
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {

                // Subquery matching users whose isActive is false; it only serves to exclude
                // followers below.
                final ParseQuery<ParseUser> inactiveUsersQuery = ParseUser.getQuery();
                inactiveUsersQuery.whereEqualTo("isActive", false);

                ParseQuery<ParseObject> userListQuery = ParseQuery.getQuery("Activity");
                // Fetches the follower's fields along with each record, so getItemView can read
                // username, fullName and profilePicture without another request.
                userListQuery.include("fromUser");
                userListQuery.whereDoesNotMatchQuery("fromUser", inactiveUsersQuery);
                // createWithoutData builds a pointer from the id alone, which is enough for an
                // equality match without fetching the profiled user.
                userListQuery.whereEqualTo("toUser", ParseObject.createWithoutData(ParseUser.class, params.getString("objectId")));
                userListQuery.whereEqualTo("type", "follow");
                userListQuery.orderByDescending("createdAt");
                userListQuery.setLimit(1000);
                // A cached list is shown first and then replaced by the network answer, so the
                // screen fills before the request returns.
                userListQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

                return userListQuery;
            }
        });
    }

    /**
     * Bottom row that stands for the next page; a passed-in view is reused, otherwise the
     * loading_more layout is inflated.
     */
    @Override
    public View getNextPageView(View view, ViewGroup parent) {

        if (view == null) {
            view = View.inflate(getContext(), R.layout.loading_more, null);
        }

        return view;
    }

    /**
     * Fills one row from a follow record; v may be a recycled row that showed another user, so
     * every widget below is overwritten or reset.
     */
    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {

        if (v == null) {
            v = View.inflate(getContext(), R.layout.user_list, null);
        }

        super.getItemView(object, v, parent);

        ParseFile photoFile = null;

        ParseImageView profilePhoto = (ParseImageView) v.findViewById(R.id.profile_photo);
        // The placeholder stays visible until a photo loads, or for good when the user has none.
        profilePhoto.setPlaceholder(v.getResources().getDrawable(R.drawable.pl_profile_photo));

        final ParseObject userObject = object.getParseObject("fromUser");

        // The photo is read only when the pointer's data was fetched; otherwise photoFile stays
        // null and the placeholder is shown.
        if(userObject.isDataAvailable()) {
            photoFile = userObject.getParseFile("profilePicture");
        }

        if (photoFile != null) {
            profilePhoto.setParseFile(photoFile);
            // The view sets the image itself once loaded, so the callback has no work.
            profilePhoto.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    // nothing to do
                }
            });
        } else {
            // Drops any file left from the row's previous user so that only the placeholder shows.
            profilePhoto.setParseFile(null);
        }

        TextView username = (TextView) v.findViewById(R.id.username);
        username.setText("@" + userObject.getString("username"));

        TextView fullName = (TextView) v.findViewById(R.id.full_name);
        fullName.setText("".equals(userObject.getString("fullName")) ? "" : userObject.getString("fullName"));

        final ImageButton personAddButton = (ImageButton) v.findViewById(R.id.icon_person_add);
        // Records which user this row shows now; the follow-state callback below compares against
        // it.
        personAddButton.setTag(userObject.getObjectId());
        personAddButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Selected means the current user follows this user. Each branch flips the state
                // at once, disables the button until the server answers, and restores the old
                // state on failure.
                if (personAddButton.isSelected()) {
                    personAddButton.setSelected(false);
                    personAddButton.setEnabled(false);

                    // Uses find rather than getFirst so that every matching follow record is
                    // removed, including duplicates.
                    ParseQuery<ParseObject> activityQuery = ParseQuery.getQuery("Activity");
                    activityQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                    activityQuery.whereEqualTo("toUser", userObject);
                    activityQuery.whereEqualTo("type", "follow");

                    activityQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(final List<ParseObject> parseObjects, ParseException e) {
                            personAddButton.setEnabled(true);
                            if (e == null) {
                                // An empty result leaves the button unselected and enabled, since
                                // there is nothing to delete.
                                if (!parseObjects.isEmpty()) {
                                    personAddButton.setEnabled(false);

                                    // The button stays disabled while deleting; if the delete
                                    // fails, it is selected again to match the records still
                                    // stored.
                                    ParseObject.deleteAllInBackground(parseObjects, new DeleteCallback() {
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
                                // Reset the follow button state
                                personAddButton.setSelected(true);
                            }
                        }
                    });
                } else {
                    personAddButton.setSelected(true);
                    personAddButton.setEnabled(false);

                    // Creates a new follow record without checking whether one already exists.
                    final ParseObject followingActivity = new ParseObject("Activity");
                    followingActivity.put("fromUser", ParseUser.getCurrentUser());
                    followingActivity.put("toUser", userObject);
                    followingActivity.put("type", "follow");

                    followingActivity.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            personAddButton.setEnabled(true);
                            // The follow event is logged only after the save succeeds.
                            if (e == null) {
                                // Flurry Analytics
                                FlurryAgent.logEvent("The user has started following an user");
                                // Fabric Analytics
                                Answers.getInstance().logCustom(new CustomEvent("The user has started following an user"));
                            } else {
                                // Reset the follow button state
                                personAddButton.setSelected(false);
                            }
                        }
                    });
                }
            }
        });
 
        // The current user's own row hides the button. INVISIBLE, unlike GONE, keeps its space in
        // the layout.
        if (! (userObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))) {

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
            // With CACHE_THEN_NETWORK the callback can run twice, first with the cached answer and
            // then with the network one; without a cached result the query goes to the network
            // only.
            activityQuery.setCachePolicy(activityQuery.hasCachedResult() ? ParseQuery.CachePolicy.CACHE_THEN_NETWORK : ParseQuery.CachePolicy.NETWORK_ONLY);
           
            activityQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // Drops a late answer for the user that a recycled row showed before.
                    if (!userObject.getObjectId().equals(personAddButton.getTag())) {
                        // For example, a row bound to user A and then reused for user B carries
                        // tag B, so A's answer returns here without touching B's button.
                        return;
                    }
                    // getFirst reports "no match" as OBJECT_NOT_FOUND, so only other errors, such
                    // as a failed request, disable the button while the follow state is unknown.
                    if (e == null) { // exists
                        personAddButton.setSelected(true);
                    } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        personAddButton.setSelected(false);
                    } else {
                        personAddButton.setEnabled(false);
                    }
                }
            });
        } else {
            personAddButton.setVisibility(View.INVISIBLE);
        }

        return v;
    }
}
