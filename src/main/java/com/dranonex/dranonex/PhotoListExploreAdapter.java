/*
 * Shows a paged list of Photo records from Parse, optionally narrowed by specialty, region and
 * system ids passed in a Bundle, and draws each record into the photo_list row layout.
 * ParseQueryAdapter calls the query factory on each load, getItemView for each row it binds, and
 * getNextPageView for the trailing loading row. Each bound row also logs an "Impressions" event to
 * both Flurry and Answers, tagged with the photo id and the current user's profession, specialty
 * and country ids.
 */
package com.dranonex.dranonex;

import android.content.Context;
import android.os.Bundle;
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

public class PhotoListExploreAdapter extends ParseQueryAdapter<ParseObject> {
    /**
     * The bundle must hold non-null strings under specialtyObjectId, regionObjectId and
     * systemObjectId. The factory keeps a reference to it and reads it again on every reload.
     */
    public PhotoListExploreAdapter(Context context, final Bundle bundle) {
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {
                // Subquery for inactive users
                ParseQuery<ParseUser> inactiveUsersQuery = ParseUser.getQuery();
                inactiveUsersQuery.whereEqualTo("isActive", false);

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Photo");
                // Including the pointed user, specialty, region and system objects returns their
                // fields in the same response, so getItemView can read them without extra fetches.
                query.include("user");
                query.include("specialty");
                query.include("region");
                query.include("system");
                // Each of the three filters is added only when the bundle id differs from its
                // fixed object id; when it equals that id, no constraint is put on that field.
                if (!bundle.getString("specialtyObjectId").equals("kouFmp1kDo")) {
                    // A pointer built from just the class name and id is enough for an equality
                    // match on a pointer column.
                    query.whereEqualTo("specialty", ParseObject.createWithoutData("Specialty", bundle.getString("specialtyObjectId")));
                }
                if (!bundle.getString("regionObjectId").equals("dooODmvDMP")) {
                    query.whereEqualTo("region", ParseObject.createWithoutData("Region", bundle.getString("regionObjectId")));
                }
                if (!bundle.getString("systemObjectId").equals("yhZdBYS7sG")) {
                    query.whereEqualTo("system", ParseObject.createWithoutData("System", bundle.getString("systemObjectId")));
                }
                // Drops photos whose user is in the isActive == false user set; the next line also
                // requires the photo itself to be active.
                query.whereDoesNotMatchQuery("user", inactiveUsersQuery);
                query.whereEqualTo("isActive", true);
                // Newest photos come first, and at most 1000 rows are requested.
                query.orderByDescending("createdAt");
                query.setLimit(1000);
                // With CACHE_THEN_NETWORK, results can arrive twice: first from the local cache,
                // then from the server.
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                return query;
            }
        });
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {
        // Reuses the recycled footer if one is given; otherwise it inflates loading_more for the
        // row shown at the end of a page.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.loading_more, null);
        }
        return v;
    }

    @Override
    public View getItemView(final ParseObject object, View view, ViewGroup parent) {
        // Inflates photo_list only when there is no recycled row to reuse.
        if (view == null) {
            view = View.inflate(getContext(), R.layout.photo_list, null);
        }

        super.getItemView(object, view, parent);

        final ParseImageView profilePhotoView = (ParseImageView) view.findViewById(R.id.profile_photo);

        // Every photo is expected to have a user; without a profile picture the placeholder image is
        // shown.
        ParseObject photoAuthor = object.getParseObject("user");
        ParseFile profileImageFile = photoAuthor.getParseFile("profilePicture");
        // Both branches set the profile view, so a recycled row never keeps the previous author's
        // picture; the else branch clears the file before it shows the placeholder drawable.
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
        // A missing or empty fullName leaves the field blank.
        fullName.setText("".equals(photoAuthor.getString("fullName")) ? "" : photoAuthor.getString("fullName"));

        TextView time = (TextView) view.findViewById(R.id.time);
        // The count is in whole minutes and abbreviated; for example, a photo created 150 seconds
        // ago gives 150000 / 60000 = 2 minutes ago.
        time.setText(DateUtils.getRelativeTimeSpanString(object.getCreatedAt().getTime(),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE));

        final SquareParseImageView photo = (SquareParseImageView) view.findViewById(R.id.square_photo);
        // The placeholder is shown until the thumbnail finishes loading in the background.
        photo.setPlaceholder(view.getResources().getDrawable(R.drawable.pl_photo));
        ParseFile imageFile = object.getParseFile("thumbnail");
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
        ParseObject specialty = object.getParseObject("specialty");
        // The title is text that ParseJSONArrayLocaleToString picks from the specialty's
        // displayName array; a photo without a specialty gets an empty title.
        title.setText((specialty == null) ? "" : new ParseJSONArrayLocaleToString().getString(specialty.getJSONArray("displayName")));

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        ParseObject region = object.getParseObject("region");
        ParseObject system = object.getParseObject("system");
        // Builds "region ≡ system". A missing side becomes empty, so a photo with a region but no
        // system shows the region name followed by a trailing " ≡ ".
        subtitle.setText(((region == null) ? "" : new ParseJSONArrayLocaleToString().getString(region.getJSONArray("displayName"))) + " \u2261 " + ((system == null) ? "" : new ParseJSONArrayLocaleToString().getString(system.getJSONArray("displayName"))));

        TextView totalFavorites = (TextView) view.findViewById(R.id.total_favorites);
        // Shows the stored Number's toString, so an integer 12 is shown as "12".
        totalFavorites.setText(object.getNumber("totalLikes").toString());

        TextView totalComments = (TextView) view.findViewById(R.id.total_comments);
        totalComments.setText(object.getNumber("totalComments").toString());

        // The event is logged each time a row is bound, so a photo scrolled past more than once
        // counts as more than one impression.
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("objectId", object.getObjectId());
        // getBoolean gives false for a missing isAd field, so that case is logged as "NO".
        dimensions.put("isAd", object.getBoolean("isAd") ? "YES" : "NO");
        dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
        dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
        FlurryAgent.logEvent("Impressions", dimensions);
        // Sends the same six attributes to Answers under the same event name.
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
