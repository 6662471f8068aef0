/*
 * Builds one list row per photo that carries a given tag, and runs the query that feeds those
 * rows. The constructor's factory reads the tag from the bundle each time the base adapter asks
 * for a query, so reloads use the same bundle. getItemView fills a new or recycled photo_list row
 * from the photo and its included user, specialty, region and system, then logs an impression for
 * the current user to two analytics libraries. getNextPageView supplies the loading_more row shown
 * after each page.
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

/**
 * Lists active photos carrying the tag passed in the bundle under "tag", newest first. The fragment
 * pages them.
 */
public class PhotoListTagAdapter extends ParseQueryAdapter<ParseObject> {

    public PhotoListTagAdapter(final Context context, final Bundle bundle) {

        // The factory's create() runs whenever the base adapter loads, not once here, so the
        // captured bundle must hold "tag" for the adapter's whole life.
        super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {

                // Matches only users whose isActive is exactly false; users with the field unset
                // do not match, so their photos still appear.
                ParseQuery<ParseUser> usersInactive = ParseUser.getQuery();
                usersInactive.whereEqualTo("isActive", false);

                ParseQuery<ParseObject> photoLisTagQuery = ParseQuery.getQuery("Photo");
                // The includes fetch the pointed-to objects along with each photo, because
                // getItemView reads the user's name and picture and the displayName of specialty,
                // region and system without fetching them.
                photoLisTagQuery.include("user");
                photoLisTagQuery.include("specialty");
                photoLisTagQuery.include("region");
                photoLisTagQuery.include("system");
                photoLisTagQuery.whereDoesNotMatchQuery("user", usersInactive);
                // Compares the tags field with the string passed under "tag"; when the field is an
                // array, Parse matches photos whose array contains that string.
                photoLisTagQuery.whereEqualTo("tags", bundle.getString("tag"));
                photoLisTagQuery.whereEqualTo("isActive", true);
                photoLisTagQuery.orderByDescending("createdAt");
                photoLisTagQuery.setLimit(1000);
                // With CACHE_THEN_NETWORK, Parse answers from its local cache first, if it has
                // one, and again from the network, so the same rows can be bound twice in one
                // load.
                photoLisTagQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                return photoLisTagQuery;
            }
        });
    }

    @Override
    public View getNextPageView(View v, ViewGroup parent) {
        // The loading_more layout is inflated only when the list passes no recycled view.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.loading_more, null);
        }
        return v;
    }

    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {
        // A recycled row still shows the previous photo, so every field below is written again
        // rather than only the ones that differ.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.photo_list, null);
        }

        // Lets the base adapter apply its own binding to the row before the custom fields are set.
        super.getItemView(object, v, parent);

        // Gestion de la photo recibida en profilePicture
        final ParseImageView profilePicture = (ParseImageView) v.findViewById(R.id.profile_photo);
        // The placeholder shows while the picture downloads and stays when the user has no
        // picture.
        profilePicture.setPlaceholder(v.getResources().getDrawable(R.drawable.pl_profile_photo));
        ParseObject usuario = object.getParseObject("user");
        ParseFile fileObject = usuario.getParseFile("profilePicture");
        if (fileObject != null) {

            profilePicture.setParseFile(fileObject);
            // loadInBackground puts the image into the view by itself; the callback ignores both
            // the data and any error.
            profilePicture.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    // nothing to do
                }
            });
        } else {
            // Clearing the file stops a recycled row from keeping the previous user's picture.
            profilePicture.setParseFile(null);
        }

        // Gestion username
        TextView usernameTextView = (TextView) v.findViewById(R.id.username);
        usernameTextView.setText("@" + usuario.getString("username"));

        // Gestion fullname
        TextView fullnameTextView = (TextView) v.findViewById(R.id.full_name);
        String nombreCompleto = "";
        // A missing or empty fullName leaves the field blank.
        if (!"".equals(usuario.getString("fullName"))) {
            nombreCompleto = usuario.getString("fullName");
        }
        fullnameTextView.setText(nombreCompleto);

        // Gestion del tiempo
        TextView timeTextView = (TextView) v.findViewById(R.id.time);
        // A relative time at minute resolution, abbreviated; a photo created 90 minutes ago shows
        // as one hour ago.
        timeTextView.setText(DateUtils.getRelativeTimeSpanString(
                object.getCreatedAt().getTime(),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));

        // Gestion thumbnail
        final SquareParseImageView photoImageView = (SquareParseImageView) v.findViewById(R.id.square_photo);
        photoImageView.setPlaceholder(v.getResources().getDrawable(R.drawable.pl_photo));
        // The same variable is reused, now holding the photo's thumbnail rather than the profile
        // picture.
        fileObject = object.getParseFile("thumbnail");
        if (fileObject != null) {
            photoImageView.setParseFile(fileObject);
            photoImageView.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    // nothing to do
                }
            });
        }
        // Añado el titulo
        TextView tituloTextView = (TextView) v.findViewById(R.id.title);
        ParseObject specialty = object.getParseObject("specialty");
        String specialtyString = "";
        // A photo without a specialty leaves the title blank.
        if (specialty == null) {
            specialtyString = "";
        } else {
            specialtyString = new ParseJSONArrayLocaleToString().getString(specialty.getJSONArray("displayName"));
        }
        tituloTextView.setText(specialtyString);

        // Anado el subtitulo
        TextView subtituloTextView = (TextView) v.findViewById(R.id.subtitle);

        ParseObject region = object.getParseObject("region");
        String regionString = "";
        ParseObject system = object.getParseObject("system");
        String systemString = "";

        if (region == null) {
            regionString = "";
        } else {
            regionString = new ParseJSONArrayLocaleToString().getString(region.getJSONArray("displayName"));
        }

        if (system == null) {
            systemString = "";
        } else {
            systemString = new ParseJSONArrayLocaleToString().getString(system.getJSONArray("displayName"));
        }

        // Region and system are joined by a spaced ≡ sign; with both missing the subtitle shows
        // only " ≡ ".
        subtituloTextView.setText(regionString + " \u2261 " + systemString);

        // GESTION DE LOS LIKES
        TextView likes = (TextView) v.findViewById(R.id.total_favorites);
        // The counters are shown as the text of the stored numbers, with no formatting.
        likes.setText(object.getNumber("totalLikes").toString());

        // GESTION DE LOS COMMENTS
        TextView comments = (TextView) v.findViewById(R.id.total_comments);
        comments.setText(object.getNumber("totalComments").toString());

        // Flurry Library//
        Map<String, String> parameters = new HashMap<String, String>();
        // An impression is logged every time a row is bound, including when a recycled row is
        // rebound while scrolling back, so one photo can count several times per visit.
        parameters.put("objectId", object.getObjectId());
        parameters.put("isAd", object.getBoolean("isAd") ? "YES" : "NO");
        parameters.put("user", ParseUser.getCurrentUser().getObjectId());
        // Profession, specialty and country are the current user's pointers, and the same values
        // are sent to both analytics libraries.
        parameters.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
        parameters.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
        parameters.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());

        FlurryAgent.logEvent("Impressions", parameters);

        // Crashlytics Library//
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
