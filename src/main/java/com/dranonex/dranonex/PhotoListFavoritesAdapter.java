/*
 * Lists the photos the current user has liked by querying "like" Activity records sent from that
 * user, newest first, and draws each one into the same photo_list row the explore list uses. The
 * author details come from the Activity's toUser, while the thumbnail, titles and counts come from
 * the included photo. The loading footer and impressions logging follow the explore adapter,
 * except that the logged objectId and isAd are read from the Activity record instead of the photo.
 */
package com.dranonex.dranonex;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;

public class PhotoListFavoritesAdapter extends ParseQueryAdapter<ParseObject> {
    public PhotoListFavoritesAdapter(Context context) {
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            // Reads ParseUser.getCurrentUser on each load, so the list follows whichever user is
            // signed in when it loads.
            public ParseQuery<ParseObject> create() {
                // Subquery for inactive users
                ParseQuery<ParseUser> inactiveUsersQuery = ParseUser.getQuery();
                inactiveUsersQuery.whereEqualTo("isActive", false);

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Activity");
                // The dotted includes return the photo and its specialty, region and system in one
                // response, which getItemView relies on.
                query.include("photo");
                query.include("photo.specialty");
                query.include("photo.region");
                query.include("photo.system");
                query.include("toUser");
                // Drops likes whose toUser is in the inactive user set; the photo's own isActive
                // is not checked in this query.
                query.whereDoesNotMatchQuery("toUser", inactiveUsersQuery);
                query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                query.whereEqualTo("type", "like");
                // Sorted by when the like was created, not when the photo was posted.
                query.orderByDescending("createdAt");
                query.setLimit(1000);
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                return query;
            }
        });
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {
        if (v == null) {
            v = View.inflate(getContext(), R.layout.loading_more, null);
        }
        return v;
    }

    @Override
    public View getItemView(final ParseObject object, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(getContext(), R.layout.photo_list, null);
        }

        super.getItemView(object, view, parent);

        final ParseImageView profilePhotoView = (ParseImageView) view.findViewById(R.id.profile_photo);

        // The toUser of the like is shown as the row's author name and picture.
        ParseObject photoAuthor = object.getParseObject("toUser");
        ParseFile profileImageFile = photoAuthor.getParseFile("profilePicture");
        // Both branches set the profile view, so a recycled row does not keep the previous
        // picture.
        if (profileImageFile != null) {
            profilePhotoView.setParseFile(profileImageFile);
            profilePhotoView.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    // Nothing to do
                }
            });
        } else {
            profilePhotoView.setParseFile(null);
            profilePhotoView.setImageResource(R.drawable.pl_profile_photo);
        }

        TextView username = (TextView) view.findViewById(R.id.username);
        username.setText("@" + photoAuthor.getString("username"));

        TextView fullName = (TextView) view.findViewById(R.id.full_name);
        fullName.setText("".equals(photoAuthor.getString("fullName")) ? "" : photoAuthor.getString("fullName"));

        TextView time = (TextView) view.findViewById(R.id.time);
        // Shows the relative age of the like, because createdAt here belongs to the Activity
        // record.
        time.setText(DateUtils.getRelativeTimeSpanString(object.getCreatedAt().getTime(),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE));

        final SquareParseImageView photo = (SquareParseImageView) view.findViewById(R.id.square_photo);
        photo.setPlaceholder(view.getResources().getDrawable(R.drawable.pl_photo));
        // Every like is expected to have its photo included; the thumbnail, titles and counts
        // below are all read from it.
        ParseObject photoObject = object.getParseObject("photo");
        ParseFile imageFile = photoObject.getParseFile("thumbnail");
        if (imageFile != null) {
            photo.setParseFile(imageFile);
            photo.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    // Nothing to do
                }
            });
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        ParseObject specialty = photoObject.getParseObject("specialty");
        // An empty title is shown when the photo has no specialty.
        title.setText((specialty == null) ? "" : new ParseJSONArrayLocaleToString().getString(specialty.getJSONArray("displayName")));

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        ParseObject region = photoObject.getParseObject("region");
        ParseObject system = photoObject.getParseObject("system");
        // Builds "region ≡ system" from the photo; a missing side becomes empty, leaving the
        // separator in place.
        subtitle.setText(((region == null) ? "" : new ParseJSONArrayLocaleToString().getString(region.getJSONArray("displayName"))) + " \u2261 " + ((system == null) ? "" : new ParseJSONArrayLocaleToString().getString(system.getJSONArray("displayName"))));

        TextView totalFavorites = (TextView) view.findViewById(R.id.total_favorites);
        // The like and comment counts come from the photo, not from the Activity record.
        totalFavorites.setText(photoObject.getNumber("totalLikes").toString());

        TextView totalComments = (TextView) view.findViewById(R.id.total_comments);
        totalComments.setText(photoObject.getNumber("totalComments").toString());

        Map<String, String> dimensions = new HashMap<>();
        // objectId is the Activity record's id, so impressions from this list carry like ids, not
        // photo ids.
        dimensions.put("objectId", object.getObjectId());
        // getBoolean gives false when the Activity has no isAd field, so that case is logged as
        // "NO".
        dimensions.put("isAd", object.getBoolean("isAd") ? "YES" : "NO");
        dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
        dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("Impressions", dimensions);
        // Sends the same six attributes to Answers under the same "Impressions" name.
        Answers.getInstance().logCustom(new CustomEvent("Impressions")
                .putCustomAttribute("objectId", object.getObjectId())
                .putCustomAttribute("isAd", object.getBoolean("isAd") ? "YES" : "NO")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
        );

        return view;
    }
}
