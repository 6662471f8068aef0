/*
 * Inflates a new drawer header on each getView call and fills it from the logged-in Parse user.
 * The profile picture loads in the background, while @username and the full name are set at once.
 * Nothing is cached between calls, the context is used only for inflation, and a user must be
 * logged in when getView runs.
 */
package com.dranonex.dranonex;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseUser;

/**
 * Builds the drawer's header row for the current user: profile picture, @username and full name.
 */
public class DrawerHeaderAdapter {
    private Context context;

    public DrawerHeaderAdapter(Context context) {
        this.context = context;
    }

    public View getView() {
        final View view = View.inflate(context, R.layout.drawer_header, null);

        ParseUser user = ParseUser.getCurrentUser();

        ParseImageView profilePicture = (ParseImageView) view.findViewById(R.id.profile_photo);
        // The placeholder shows until the picture arrives, and it stays when the user has no
        // profilePicture file.
        profilePicture.setPlaceholder(view.getResources().getDrawable(R.drawable.pl_profile_photo));
        ParseFile profilePictureFile = user.getParseFile("profilePicture");
        if (profilePictureFile != null) {
            profilePicture.setParseFile(profilePictureFile);
            // The callback is empty because ParseImageView shows the loaded image itself.
            profilePicture.loadInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException exception) {}
            });
        }

        TextView username = (TextView) view.findViewById(R.id.username);
        username.setText("@" + user.getUsername());

        TextView fullName = (TextView) view.findViewById(R.id.full_name);
        fullName.setText(user.getString("fullName"));

        return view;
    }
}
