/*
 * Feeds the main video list: active videos ordered by case number, highest first, where each row
 * shows the uploader's picture and names, how long ago the video was created, its thumbnail and
 * its title. Each time a row is bound it also logs a Video Impressions event carrying the video,
 * its ad flag and the current user's profession, specialty and country.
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

public class VideoListAdapter extends ParseQueryAdapter<ParseObject> {
    public VideoListAdapter(Context context) {
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Video");
                query.include("user");
                query.whereEqualTo("isActive", true);
                query.orderByDescending("case");
                query.setLimit(1000);
                // The server is asked first, and the cached result is used only when the network
                // request fails; at most 1000 videos come back.
                query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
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
    public View getItemView(ParseObject object, View v, ViewGroup parent) {
        if (v == null) {
            v = View.inflate(getContext(), R.layout.video_list, null);
        }
        super.getItemView(object, v, parent);

        ParseImageView profilePicture = (ParseImageView) v.findViewById(R.id.profile_photo);
        // The user pointer must be set; include("user") in the query brings its fields in.
        ParseObject userObject = object.getParseObject("user");
        ParseFile image = userObject.getParseFile("profilePicture");
        if (image != null) {
            profilePicture.setParseFile(image);
            profilePicture.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] bytes, ParseException e) {

                }
            });
        } else {
            // With no picture, the file is cleared so a recycled row won't load the previous
            // user's image, and the placeholder is set directly.
            profilePicture.setParseFile(null);
            profilePicture.setImageResource(R.drawable.pl_profile_photo);
        }

        TextView username = (TextView) v.findViewById(R.id.username);
        username.setText("@" + userObject.getString("username"));

        TextView fullName = (TextView) v.findViewById(R.id.full_name);
        fullName.setText("".equals(userObject.getString("fullName")) ? "" : userObject.getString("fullName"));

        TextView time = (TextView) v.findViewById(R.id.time);
        // Relative time at minute resolution, measured against the clock when the row is bound, so
        // it doesn't change while the row stays on screen.
        time.setText(DateUtils.getRelativeTimeSpanString(object.getCreatedAt().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));

        SquareParseImageView thumbnail = (SquareParseImageView) v.findViewById(R.id.thumbnail);
        // The placeholder shows until the thumbnail file has loaded.
        thumbnail.setPlaceholder(v.getResources().getDrawable(R.drawable.pl_photo));

        ParseFile imageFile = object.getParseFile("thumbnail");
        if (imageFile != null) {
            thumbnail.setParseFile(imageFile);
            thumbnail.loadInBackground(new GetDataCallback() {
                public void done(byte[] data, ParseException e) {
                    // nothing to do
                }
            });
        }

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(object.getString("title"));

        /** Flurry Analytics - Video Impressions **/
        Map<String, String> dimensions = new HashMap<>();
        // Logging runs at every bind, so a row that scrolls out and back in counts as another
        // impression; the current user's profile pointers must be set, or getObjectId is called on
        // null.
        dimensions.put("objectId", object.getObjectId());
        dimensions.put("isAd", object.getBoolean("isAd") ? "YES" : "NO");
        dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
        dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("Video Impressions", dimensions);

        /** Crashlytics Answers Analytics - Video Impressions **/
        Answers.getInstance().logCustom(new CustomEvent("Video Impressions")
                .putCustomAttribute("objectId", object.getObjectId())
                .putCustomAttribute("isAd", object.getBoolean("isAd") ? "YES" : "NO")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId())
        );

        return v;
    }

}
