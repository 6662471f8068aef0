/*
 * Builds the rows of a list of "Photo" objects that are active, belong to users not flagged
 * inactive, and are sorted by popularity. Each row is also logged as an impression to two
 * analytics services. The constructor gives the base ParseQueryAdapter a factory that it calls on
 * each load. The query pulls in the user, specialty, region and system pointers so getItemView can
 * read their fields without extra fetches. getItemView reuses or inflates a row, fills the profile
 * photo, handle, name, relative time, thumbnail, title, subtitle and counts, then logs the event.
 * getNextPageView supplies the footer row used when the adapter pages.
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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PhotoListWhatsHotAdapter extends ParseQueryAdapter<ParseObject> {
    /*
     * We should specify an objects ordering when we initialize our custom
     * adapter if we want to query for a sorted list of results.
     */
    public PhotoListWhatsHotAdapter(Context context) {
        // The adapter calls create() each time it loads, so every refresh or reload runs a freshly
        // built query.
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {

                ParseQuery<ParseUser> inactiveUsers = ParseUser.getQuery();
                inactiveUsers.whereEqualTo("isActive", false);

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Photo");
                // Included pointers come back filled in with the photo, which the getString and
                // getJSONArray reads in getItemView depend on.
                query.include("user");
                query.include("specialty");
                query.include("region");
                query.include("system");
                query.whereDoesNotMatchQuery("user", inactiveUsers);
                query.whereEqualTo("isActive", true);
                query.orderByDescending("popularity");
                query.setLimit(1000);
                // With CACHE_THEN_NETWORK, Parse may deliver results twice, first from the local
                // cache and then from the server, so listeners can see two loads per request.
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                return query;
            }
        });
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {
        // A recycled footer is returned as is; inflation only happens the first time.
        if (v == null) v = View.inflate(getContext(), R.layout.loading_more, null);
        return v;
    }

    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {

        // Rows are recycled by the list, so every field below is reset on each bind to avoid
        // showing data left from an earlier photo.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.photo_list, null);
        }

        // Lets the base adapter apply its own default binding before the fields below are set on
        // the row.
        super.getItemView(object, v, parent);

        // Add the profile picture
        final ParseImageView profilePhotoView = (ParseImageView) v.findViewById(R.id.profile_photo);

        ParseObject userObj = object.getParseObject("user");
        ParseFile profilePictureFile = userObj.getParseFile("profilePicture");

        // Users without a profilePicture get the bundled default image instead.
        if (profilePictureFile != null) {
            profilePhotoView.setParseFile(profilePictureFile);
            profilePhotoView.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] bytes, ParseException e) {

                }
            });

        } else {
            // Clearing the file first makes the recycled view drop the previous user's picture
            // before the default drawable is set.
            profilePhotoView.setParseFile(null);
            profilePhotoView.setImageResource(R.drawable.pl_profile_photo);
        }
        // Add the username
        TextView userText = (TextView) v
                .findViewById(R.id.username);
        userText.setText("@" + userObj.getString("username"));

        // Add the full name
        TextView fullNameText = (TextView) v
                .findViewById(R.id.full_name);
        String fullName = "".equals(userObj.getString("fullName")) ? "" : userObj
                .getString("fullName");
        fullNameText.setText(fullName);

        // Add a timestamp
        TextView timestampView = (TextView) v.findViewById(R.id.time);
        Date createdAt = object.getCreatedAt();
        // Time is shown relative to now, at minute resolution and abbreviated; a photo created 90
        // minutes ago shows an hour-level span rather than a date.
        String createdAtStr = DateUtils.getRelativeTimeSpanString(createdAt.getTime(),
                new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();

        timestampView.setText(createdAtStr);

        // image
        SquareParseImageView squareParseImageView = (SquareParseImageView) v
                .findViewById(R.id.square_photo);
        // The placeholder is set on every bind and stays visible until the thumbnail finishes
        // loading.
        squareParseImageView.setPlaceholder(v.getResources().getDrawable(R.drawable.pl_photo));
        ParseFile image = object.getParseFile("thumbnail");
        if (image != null) {
            squareParseImageView.setParseFile(image);
            squareParseImageView.loadInBackground(new GetDataCallback() {

                @Override
                public void done(byte[] data, ParseException e) {

                }

            });
        }

        // Title: the specialty
        TextView titleTextView = (TextView) v
                .findViewById(R.id.title);
        ParseObject specialty = object.getParseObject("specialty");
        // The title is the specialty's displayName array turned into a single string by
        // ParseJSONArrayLocaleToString; a photo with no specialty gets an empty title.
        String title = specialty == null
                ? ""
                : new ParseJSONArrayLocaleToString().getString(specialty.getJSONArray("displayName"));
        titleTextView.setText(title);

        // Subtitle: region and system
        TextView subtitleTextView = (TextView) v
                .findViewById(R.id.subtitle);
        ParseObject region = object.getParseObject("region");
        ParseObject system = object.getParseObject("system");
        String subtitle = region == null
                ? ""
                : new ParseJSONArrayLocaleToString().getString(region.getJSONArray("displayName"));
        // The separator is always added, so when region is missing and system is present the
        // subtitle is the separator followed by the system name only.
        subtitle += " \u2261 ";
        subtitle += system == null
                ? ""
                : new ParseJSONArrayLocaleToString().getString(system.getJSONArray("displayName"));
        subtitleTextView.setText(subtitle);

        // Total likes
        TextView favoritesTextView = (TextView) v
                .findViewById(R.id.total_favorites);
        // Counts are shown exactly as stored in the photo, with no formatting.
        favoritesTextView.setText(object.getNumber("totalLikes").toString());

        // Total comments
        TextView commentsTextView = (TextView) v
                .findViewById(R.id.total_comments);
        commentsTextView.setText(object.getNumber("totalComments").toString());

        //HashMap para FlurryAnalytics
        Map<String, String> markerImpression = new HashMap<String, String>();
        // An impression is logged on every bind, so scrolling a row off screen and back logs it
        // again; the same keys are sent to both services.
        markerImpression.put("objectId", object.getObjectId());
        // getBoolean returns false for a missing isAd, so such photos are reported as "NO".
        markerImpression.put("isAd", object.getBoolean("isAd") ? "YES" : "NO");
        markerImpression.put("user", ParseUser.getCurrentUser().getObjectId());
        markerImpression.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        markerImpression.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        markerImpression.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("Impressions", markerImpression);

        //HashMap para Answers Analytics
        Answers.getInstance().logCustom(new CustomEvent("Impressions")
                .putCustomAttribute("objectId", object.getObjectId())
                .putCustomAttribute("isAd", object.getBoolean("isAd") ? "YES" : "NO")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

        return v;
    }
}
