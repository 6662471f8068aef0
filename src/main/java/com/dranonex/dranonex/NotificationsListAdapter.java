/*
 * Lists the current user's incoming activity rows from Parse, newest first. Each row shows the
 * sender's photo, handle, name and relative time, plus a line of text chosen by the activity type.
 * The query factory builds the query each time the adapter loads, and getItemView fills a new or
 * recycled row view.
 */
package com.dranonex.dranonex;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

public class NotificationsListAdapter extends ParseQueryAdapter<ParseObject> {

    public NotificationsListAdapter(Context context) {

        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {
                // Matches users flagged inactive; used below to drop rows whose recipient is one
                // of them.
                ParseQuery<ParseUser> inactiveUsersQuery = ParseUser.getQuery();
                inactiveUsersQuery.whereEqualTo("isActive", false);
                ParseQuery<ParseObject> notificationsListQuery = ParseQuery.getQuery("Activity");
                // Including photo and fromUser returns those objects with each row, so getItemView
                // can read the sender's fields without another fetch.
                notificationsListQuery.include("photo");
                notificationsListQuery.include("fromUser");
                notificationsListQuery.whereDoesNotMatchQuery("toUser", inactiveUsersQuery);
                // Keeps rows sent to the current user by someone else, and leaves out reports.
                notificationsListQuery.whereNotEqualTo("fromUser", ParseUser.getCurrentUser());
                notificationsListQuery.whereEqualTo("toUser", ParseUser.getCurrentUser());
                notificationsListQuery.whereNotEqualTo("type", "report");
                notificationsListQuery.orderByDescending("createdAt");
                // The adapter's paging replaces this limit with its page size.
                notificationsListQuery.setLimit(1000);
                return notificationsListQuery;
            }
        });
    }

    /**
     * Set the custom layout for loading view
     */
    @Override
    public View getNextPageView(View view, ViewGroup parent) {
        // Recycled views are reused as they are; a new loading row is inflated only when none is
        // given.
        if (view == null) {
            view = View.inflate(getContext(), R.layout.loading_more, null);
        }
        return view;
    }

    @Override
    public View getItemView(final ParseObject activityObject, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(getContext(), R.layout.notifications_list, null);
        }
        // The base adapter applies its own binding to the row view before the fields below are
        // set.
        super.getItemView(activityObject, view, parent);
        ParseImageView profilePhoto = (ParseImageView) view.findViewById(R.id.profile_photo);
        final ParseObject user = activityObject.getParseObject("fromUser");
        ParseFile profilePictureFile = user.getParseFile("profilePicture");
        // A sender without a picture gets the placeholder. Clearing the file first keeps a
        // recycled view from showing the previous row's photo.
        if (profilePictureFile != null) {
            profilePhoto.setParseFile(profilePictureFile);
            profilePhoto.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {

                }
            });
        } else {
            profilePhoto.setParseFile(null);
            profilePhoto.setImageResource(R.drawable.pl_profile_photo);
        }
        TextView userName = (TextView) view.findViewById(R.id.username);
        userName.setText("@" + user.getString("username"));
        TextView fullName = (TextView) view.findViewById(R.id.full_name);
        fullName.setText("".equals(user.getString("fullName")) ? "" : user.getString("fullName"));
        TextView time = (TextView) view.findViewById(R.id.time);
        // Time is shown relative to now with minute resolution and abbreviated wording, so a row
        // created 90 seconds ago reads as one minute ago.
        time.setText(DateUtils.getRelativeTimeSpanString(activityObject.getCreatedAt().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        TextView notification = (TextView) view.findViewById(R.id.notification);
        // The stored type string must equal one of the enum names exactly; each name picks a
        // different string resource.
        switch (Type.valueOf(activityObject.getString("type"))) {
            case notification: {
                notification.setText(R.string.AXNWFEQUD);
                break;
            }
            case follow: {
                notification.setText(R.string.AURAWG6XN);
                break;
            }
            case like: {
                notification.setText(R.string.AJM60BVI7);
                break;
            }
            case comment: {
                notification.setText(R.string.AWMVEDPTC);
                break;
            }
        }
        return view;
    }

    // Activity types
    private enum Type {notification, follow, like, comment}
}
