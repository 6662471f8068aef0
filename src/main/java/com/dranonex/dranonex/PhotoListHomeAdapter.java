/*
 * Builds the home feed query and binds each returned photo to a row of R.layout.photo_list. The
 * query factory joins three photo queries with OR: the current user's own photos, photos in the
 * user's specialty, and photos by users the current user follows. Each subquery keeps only active
 * photos that have an image. getItemView fills the avatar, names, time, thumbnail, specialty,
 * region and system lines, and the like and comment counts, then logs an impression for the row.
 * getNextPageView supplies the row shown while more pages load.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoListHomeAdapter extends ParseQueryAdapter<ParseObject> {
    public PhotoListHomeAdapter(Context context) {
        // The factory runs on each load, so the current user and specialty are read at load time
        // rather than once at construction.
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {
                ParseQuery<ParseObject> queryPhotoCurrentUser = ParseQuery.getQuery("Photo");
                queryPhotoCurrentUser.whereExists("image");
                queryPhotoCurrentUser.whereEqualTo("user", ParseUser.getCurrentUser());
                queryPhotoCurrentUser.whereEqualTo("isActive", true);

                ParseQuery<ParseObject> queryPhotoCurrentSpeciality = ParseQuery.getQuery("Photo");
                queryPhotoCurrentSpeciality.whereExists("image");
                queryPhotoCurrentSpeciality.whereEqualTo("specialty", ParseUser.getCurrentUser().get("specialty"));
                queryPhotoCurrentSpeciality.whereEqualTo("isActive", true);

                // Follow relations are Activity rows of type follow whose fromUser is the current
                // user; their toUser values name the followed users, up to 1000 of them.
                ParseQuery<ParseObject> queryFollowees = ParseQuery.getQuery("Activity");
                queryFollowees.whereEqualTo("fromUser", ParseUser.getCurrentUser());
                queryFollowees.whereEqualTo("type", "follow");
                queryFollowees.setLimit(1000);

                ParseQuery<ParseObject> queryPhotoFollowees = ParseQuery.getQuery("Photo");
                queryPhotoFollowees.whereExists("image");
                queryPhotoFollowees.whereEqualTo("isActive", true);
                // Keeps photos whose user equals the toUser of some row matched by queryFollowees.
                queryPhotoFollowees.whereMatchesKeyInQuery("user", "toUser", queryFollowees);

                List<ParseQuery<ParseObject>> queries = new ArrayList<>();
                queries.add(queryPhotoCurrentUser);
                queries.add(queryPhotoCurrentSpeciality);
                queries.add(queryPhotoFollowees);

                ParseQuery<ParseObject> query = ParseQuery.or(queries);
                // Including these pointers fetches user, specialty, region and system with each
                // photo, and getItemView reads them directly without fetching them itself.
                query.include("user");
                query.include("specialty");
                query.include("region");
                query.include("system");
                query.orderByDescending("createdAt");
                query.setLimit(1000);
                // With CACHE_THEN_NETWORK, Parse can return cached results first and then network
                // results, so the adapter may be filled twice per load.
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

                return query;
            }
        });
    }

    public View getNextPageView(View view, ViewGroup parent) {
        // Reuses the recycled view when one is given; only a null view gets the loading_more
        // layout inflated.
        if (view == null)
            view = View.inflate(getContext(), R.layout.loading_more, null);

        return view;
    }

    public View getItemView(ParseObject object, View view, ViewGroup parent) {
        if (view == null)
            view = View.inflate(getContext(), R.layout.photo_list, null);

        // The base binding runs first on the same view, and the fields below are then set over it.
        super.getItemView(object, view, parent);

        ParseImageView profilePhotoView = (ParseImageView) view.findViewById(R.id.profile_photo);
        ParseObject userObject = object.getParseObject("user");
        // The user pointer must be present, since its fields are read directly below.
        ParseFile profilePictureFile = userObject.getParseFile("profilePicture");

        if (profilePictureFile != null) {
            profilePhotoView.setParseFile(profilePictureFile);
            profilePhotoView.loadInBackground(new GetDataCallback() {
                public void done(byte[] data, ParseException e) {

                }
            });
        } else {
            // Clearing the file matters for recycled rows, which could otherwise keep the previous
            // row's avatar.
            profilePhotoView.setParseFile(null);
            profilePhotoView.setImageResource(R.drawable.pl_profile_photo);
        }

        TextView usernameView = (TextView) view.findViewById(R.id.username);
        usernameView.setText("@" + userObject.getString("username"));

        TextView fullNameView = (TextView) view.findViewById(R.id.full_name);
        fullNameView.setText("".equals(userObject.getString("fullName")) ? "" : userObject.getString("fullName"));

        TextView timeView = (TextView) view.findViewById(R.id.time);
        // Creation time is shown relative to now, at minute resolution and in abbreviated form.
        timeView.setText(DateUtils.getRelativeTimeSpanString(object.getCreatedAt().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));

        SquareParseImageView photoView = (SquareParseImageView) view.findViewById(R.id.square_photo);
        // The placeholder is set before any load so the square stays filled while the thumbnail
        // downloads.
        photoView.setPlaceholder(view.getResources().getDrawable(R.drawable.pl_photo));

        ParseFile photoFile = object.getParseFile("thumbnail");
        if (photoFile != null) {
            photoView.setParseFile(photoFile);
            photoView.loadInBackground(new GetDataCallback() {
                public void done(byte[] data, ParseException e) {

                }
            });
        }

        TextView firstLineView = (TextView) view.findViewById(R.id.title);
        String firstLine;
        // A missing specialty pointer leaves the title empty; otherwise
        // ParseJSONArrayLocaleToString turns its displayName array into a single string.
        if(object.getParseObject("specialty") == null) {
            firstLine = "";
        } else {
            firstLine = new ParseJSONArrayLocaleToString().getString(object.getParseObject("specialty").getJSONArray("displayName"));
        }
        firstLineView.setText(firstLine);

        TextView secondLineView = (TextView) view.findViewById(R.id.subtitle);
        String secondLine;
        String secondLineRegion;
        String secondLineSystem;
        if(object.getParseObject("region") == null) {
            secondLineRegion = "";
        } else {
            secondLineRegion = new ParseJSONArrayLocaleToString().getString(object.getParseObject("region").getJSONArray("displayName"));
        }
        if(object.getParseObject("system") == null) {
            secondLineSystem = "";
        } else {
            secondLineSystem = new ParseJSONArrayLocaleToString().getString(object.getParseObject("system").getJSONArray("displayName"));
        }
        // Region and system are joined by the ≡ sign with a space on each side; a missing one
        // leaves its side empty, so a photo with only a system shows the sign followed by the
        // system text.
        secondLine = secondLineRegion + " \u2261 " + secondLineSystem;
        secondLineView.setText(secondLine);

        TextView favoritesView = (TextView) view.findViewById(R.id.total_favorites);
        // totalLikes and totalComments are shown as their number text.
        favoritesView.setText(object.getNumber("totalLikes").toString());

        TextView commentsView = (TextView) view.findViewById(R.id.total_comments);
        commentsView.setText(object.getNumber("totalComments").toString());

        // Logs an app event
        Map<String, String> articleParams = new HashMap<String, String>();
        // This block runs on every bind, so a row scrolled away and back is logged as a new
        // impression; the isAd flag is sent as YES or NO.
        articleParams.put("objectId", object.getObjectId());
        articleParams.put("isAd", object.getBoolean("isAd") ? "YES" : "NO");
        articleParams.put("user", ParseUser.getCurrentUser().getObjectId());
        articleParams.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        articleParams.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        articleParams.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("Impressions", articleParams);
        Answers.getInstance().logCustom(new CustomEvent("Impressions")
                .putCustomAttribute("objectId", object.getObjectId())
                .putCustomAttribute("isAd", object.getBoolean("isAd") ? "YES" : "NO")
                .putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
                .putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
                .putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
                .putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));

        return view;
    }
}
