/*
 * Builds a Parse query for one photo's comments and binds each result into a comment_list row. The
 * query factory keeps the Bundle, so the photo id is read again each time the adapter runs its
 * query. getItemView reuses the row view it is given or inflates one, then fills the avatar,
 * username, full name, relative time and text from the comment and its included commenter.
 */
package com.dranonex.dranonex;

import android.content.Context;
import android.os.Bundle;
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

/**
 * Lists the comments of one photo, oldest first. The Bundle must hold "objectId" (the photo).
 * Each row shows the commenter and the comment's content.
 */
public class CommentListAdapter extends ParseQueryAdapter<ParseObject> {

	public CommentListAdapter(Context context, final Bundle bundle) {
		super(context, new ParseQueryAdapter.QueryFactory<ParseObject>() {
			public ParseQuery<ParseObject> create() {
				ParseQuery<ParseObject> commentListQuery = ParseQuery.getQuery("Activity");
				// Including fromUser lets getItemView read the commenter without another fetch.
				commentListQuery.include("fromUser");
				commentListQuery.whereEqualTo("type", "comment");
				// createWithoutData makes a pointer from the id alone, so the photo is matched by
				// pointer without being fetched.
				commentListQuery.whereEqualTo("photo", ParseObject.createWithoutData("Photo", bundle.getString("objectId")));
				commentListQuery.orderByAscending("createdAt");
				return commentListQuery;
			}
		});
	}

	@Override
	public View getItemView(ParseObject object, View v, ViewGroup parent) {
		if (v == null) {
			v = View.inflate(getContext(), R.layout.comment_list, null);
		}

		super.getItemView(object, v, parent);

		// Each comment must have a fromUser, since the lines below read it with no null check.
		final ParseObject userObject = object.getParseObject("fromUser");

		ParseImageView profilePhoto = (ParseImageView) v.findViewById(R.id.profile_photo);
		// The placeholder shows until the file loads, or stays when the commenter has no picture.
		profilePhoto.setPlaceholder(v.getResources().getDrawable(R.drawable.pl_profile_photo));
		ParseFile photoFile = userObject.getParseFile("profilePicture");
		if (photoFile != null) {
			profilePhoto.setParseFile(photoFile);
			// The image view displays the loaded bytes itself.
			profilePhoto.loadInBackground(new GetDataCallback() {
				@Override
				public void done(byte[] data, ParseException e) {
					// nothing to do
				}
			});
		} else {
			// A reused row would otherwise keep the previous commenter's file.
			profilePhoto.setParseFile(null);
		}

		TextView username = (TextView) v.findViewById(R.id.username);
		// For example, the username "ana" shows as "@ana".
		username.setText("@" + userObject.getString("username"));

		TextView fullName = (TextView) v.findViewById(R.id.full_name);
		fullName.setText("".equals(userObject.getString("fullName")) ? "" : userObject.getString("fullName"));

		TextView time = (TextView) v.findViewById(R.id.time);
		// MINUTE_IN_MILLIS is the smallest unit reported, so anything under a minute old is not
		// shown in seconds; FORMAT_ABBREV_RELATIVE shortens the words.
		time.setText(DateUtils.getRelativeTimeSpanString(object.getCreatedAt().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));

		TextView content = (TextView) v.findViewById(R.id.content);
		content.setText(object.getString("content"));

		return v;
	}
}
