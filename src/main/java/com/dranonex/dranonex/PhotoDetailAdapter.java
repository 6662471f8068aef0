/*
 * Builds the detail screen for one photo: getView inflates the layout at once and returns it, then
 * fills it in when a background Parse query for the "Photo" object finishes. The query uses the
 * "objectId" in the bundle and also loads the photo's user, specialty, region and system. The
 * callback fills in the owner, time, tags, counters and caption, and wires taps for the profile,
 * the favorites list, liking and caption translation. Like state and a busy flag are kept on the
 * hosting PhotoDetailActivity, so the context must be that activity. The bundle must also hold
 * "user", the owner's id, which the like queries use.
 */
package com.dranonex.dranonex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoDetailAdapter {
	/**
	 * The context is cast to PhotoDetailActivity in every like callback, so it must be that
	 * activity or those casts throw ClassCastException.
	 */
	private Context context;
	/**
	 * Supplies "objectId" for the photo and "user" for the photo owner's id; both are read again
	 * inside click handlers, long after getView returns.
	 */
	private Bundle bundle;

	/**
	 * The caption text as plain characters, saved just before a translation replaces it, so the
	 * revert tap can restore it.
	 */
	private String originalCaption;
	// The "Clicks" event counts one view, though a cached photo is answered twice.
	private boolean isClickLogged;
	
	public PhotoDetailAdapter(Context context, Bundle bundle) {
		this.context = context;
		this.bundle = bundle;
	}
	
	/**
	 * Returns the inflated view right away, still empty; every field and listener is set later in
	 * the query callback, possibly twice.
	 */
	public View getView() {
		final View view = View.inflate(context, R.layout.photo_detail, null);
		
		ParseQuery<ParseObject> photoQuery = ParseQuery.getQuery("Photo");
		photoQuery.include("user");
        photoQuery.include("specialty");
        photoQuery.include("region");
        photoQuery.include("system");
        // With CACHE_THEN_NETWORK, Parse can call done() twice, once with the cached result and
        // once from the network. All the setup below, including the listeners, runs again on the
        // second call; the "Clicks" analytics are logged only once.
        photoQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
		// Errors skip the whole fill-in, so on a failed load the view stays as inflated, with no
		// listeners and no analytics.
		photoQuery.getInBackground(bundle.getString("objectId"), new GetCallback<ParseObject>() {
			@Override
			public void done(final ParseObject object, ParseException exception) {
				if (exception == null) {
					final ParseObject userObject = object.getParseObject("user");
					
					// A tap anywhere in this area opens the owner's profile, passing the owner's
					// object id.
					View tapArea = view.findViewById(R.id.tap_area);
					tapArea.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							FlurryAgent.logEvent("The user wants to go to profile from detail view");
							
							Intent intent = new Intent(context, UserDetailActivity.class);
							intent.putExtra("objectId", userObject.getObjectId());
							context.startActivity(intent);
						}
					});
					
					final ParseImageView profilePicture = (ParseImageView) view.findViewById(R.id.profile_photo);
					// Without a stored profile picture, the image view keeps whatever the layout
					// gives it.
					ParseFile profilePictureFile = userObject.getParseFile("profilePicture");
					if (profilePictureFile != null) {
						profilePicture.setParseFile(profilePictureFile);
						profilePicture.loadInBackground(new GetDataCallback() {
							@Override
							public void done(byte[] data, ParseException exception) {}
						});
					}
					
					TextView username = (TextView) view.findViewById(R.id.username);
					username.setText("@" + userObject.getString("username"));

					TextView fullName = (TextView) view.findViewById(R.id.full_name);
					fullName.setText("".equals(userObject.getString("fullName")) ? "" : userObject.getString("fullName"));
					
					TextView time = (TextView) view.findViewById(R.id.time);
					// Time is shown relative to now, in minutes at the finest, in abbreviated
					// form.
					time.setText(DateUtils.getRelativeTimeSpanString(object.getCreatedAt().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
					
					final ParseImageView photo = (ParseImageView) view.findViewById(R.id.photo);
					// The "thumbnail" file is what the detail view shows, not a larger file.
					ParseFile photoFile = object.getParseFile("thumbnail");
					if (photoFile != null) {
						photo.setParseFile(photoFile);
						photo.loadInBackground(new GetDataCallback() {
							@Override
							public void done(byte[] data, ParseException exception) {}
						});
					}
					
					TextView title = (TextView) view.findViewById(R.id.title);
					ParseObject specialtyObject = object.getParseObject("specialty");
					// A missing specialty gives an empty title instead of a failed lookup; the
					// same holds for region and system below.
					title.setText(specialtyObject == null ? "" : new ParseJSONArrayLocaleToString().getString(specialtyObject.getJSONArray("displayName")));
					
					TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
					ParseObject regionObject = object.getParseObject("region");
					ParseObject systemObject = object.getParseObject("system");
					String region = regionObject == null ? "" : new ParseJSONArrayLocaleToString().getString(regionObject.getJSONArray("displayName"));
					String system = systemObject == null ? "" : new ParseJSONArrayLocaleToString().getString(systemObject.getJSONArray("displayName"));
					// Region and system are joined by a separator with a space on each side; if
					// both are missing, only the separator and spaces remain.
					subtitle.setText(region + " " + "\u2261" + " " + system);				
					
					final Button totalFavorites = (Button) view.findViewById(R.id.total_favorites);
					// The label is the count, a space, then a string resource; the like handlers
					// rely on this exact format when they adjust the number.
					totalFavorites.setText(object.getNumber("totalLikes").toString() + " " + context.getText(R.string.A68FWNZ31));
					totalFavorites.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(view.getContext(), UserListFavoritesActivity.class);
							intent.putExtra("objectId", bundle.getString("objectId"));
							context.startActivity(intent);
						}
					});
					
					final ImageButton favoritePhoto = (ImageButton) view.findViewById(R.id.favorite_photo);
					// Looks for the current user's "like" Activity on this photo toward its owner,
					// to set the starting state of the favorite button.
					ParseQuery<ParseObject> activityQuery = ParseQuery.getQuery("Activity");
					activityQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
					activityQuery.whereEqualTo("photo", ParseObject.createWithoutData("Photo", bundle.getString("objectId")));
					activityQuery.whereEqualTo("toUser", ParseObject.createWithoutData(ParseUser.class, bundle.getString("user")));
					activityQuery.whereEqualTo("type", "like");
					activityQuery.getFirstInBackground(new GetCallback<ParseObject>() {
						@Override
						public void done(ParseObject object, ParseException exception) {
							// A match means already liked; both flags on the activity get the same
							// start value so they begin equal.
							if (exception == null) {
								((PhotoDetailActivity) context).isFavorite = ((PhotoDetailActivity) context).oldIsFavorite = true;
								
								favoritePhoto.setActivated(true);
								favoritePhoto.setClickable(true);
							}
							else if (exception.getCode() == ParseException.OBJECT_NOT_FOUND) {
								((PhotoDetailActivity) context).isFavorite = ((PhotoDetailActivity) context).oldIsFavorite = false;
								
								favoritePhoto.setActivated(false);
							    favoritePhoto.setClickable(true);
							}
							else {
								((PhotoDetailActivity) context).isFavorite = ((PhotoDetailActivity) context).oldIsFavorite = false;
							}
						}
					});
					// The tap toggles on the activity's isFavorite flag, not on the button's
					// activated look; isBusy is held true while a request is running.
					favoritePhoto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (((PhotoDetailActivity) context).isFavorite) {
								((PhotoDetailActivity) context).isBusy = true;
								favoritePhoto.setClickable(false);
								
								// All matching likes are fetched, not just the first, so that any
								// duplicates are deleted together.
								ParseQuery<ParseObject> activityQuery = ParseQuery.getQuery("Activity");
								activityQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
								activityQuery.whereEqualTo("photo", ParseObject.createWithoutData("Photo", bundle.getString("objectId")));
								activityQuery.whereEqualTo("toUser", ParseObject.createWithoutData(ParseUser.class, bundle.getString("user")));
								activityQuery.whereEqualTo("type", "like");
								activityQuery.findInBackground(new FindCallback<ParseObject>() {
									@Override
									public void done(List<ParseObject> objects, ParseException exception) {
										((PhotoDetailActivity) context).isBusy = false;
										favoritePhoto.setClickable(true);
										
										if (exception == null) {
											// An empty result changes nothing: the button stays
											// activated and isFavorite stays true.
											if (!objects.isEmpty()) {
												((PhotoDetailActivity) context).isBusy = true;
												favoritePhoto.setClickable(false);
												
												// The button is locked again for the delete, because
												// the find callback above has just unlocked it.
												ParseObject.deleteAllInBackground(objects, new DeleteCallback() {	
													@Override
													public void done(ParseException exception) {
														((PhotoDetailActivity) context).isBusy = false;
														favoritePhoto.setClickable(true);
														
														if (exception == null) {
															favoritePhoto.setActivated(false);
															((PhotoDetailActivity) context).isFavorite = false;
															
															// Strips the suffix and parses the count; for
															// example "12 " plus the resource text becomes 12,
															// and then 11 followed by the same suffix.
															totalFavorites.setText(Integer.toString(Integer.parseInt(totalFavorites.getText().toString().replace(" " + context.getText(R.string.A68FWNZ31), "")) - 1) + " " + context.getText(R.string.A68FWNZ31));
														}
														else if (!((PhotoDetailActivity) context).isFinishing()) {
															// The message resource is looked up by name: code
															// 100 looks for "e100", and any negative code is
															// clamped to "e0".
															new AlertDialog.Builder(context)
															.setIcon(R.drawable.ic_error)
															.setTitle(R.string.AMCE5BQOR)
															.setMessage(context.getString(context.getResources().getIdentifier("e" + String.valueOf(exception.getCode() < 0 ? 0 : exception.getCode()), "string", context.getPackageName())))
															.show();
														}
													}
												});
											}
										}
										else if (!((PhotoDetailActivity) context).isFinishing()) {
											new AlertDialog.Builder(context)
											.setIcon(R.drawable.ic_error)
											.setTitle(R.string.AMCE5BQOR)
											.setMessage(context.getString(context.getResources().getIdentifier("e" + String.valueOf(exception.getCode() < 0 ? 0 : exception.getCode()), "string", context.getPackageName())))
											.show();
										}
									}
								});
							}
							else {
								((PhotoDetailActivity) context).isBusy = true;
								// Locked until the save answers, so a second tap cannot save a
								// second like.
								favoritePhoto.setClickable(false);
								
								// The new like has the same four fields the lookup queries match
								// on, so a later unlike will find it.
								ParseObject activity = new ParseObject("Activity");
								activity.put("fromUser", ParseUser.getCurrentUser());
								activity.put("photo", ParseObject.createWithoutData("Photo", bundle.getString("objectId")));
								activity.put("toUser", ParseObject.createWithoutData(ParseUser.class, bundle.getString("user")));
								activity.put("type", "like");
								// On success the current user's profession, specialty and country
								// are read and logged with the like event, before the button and
								// count update.
								activity.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException exception) {
										((PhotoDetailActivity) context).isBusy = false;
										favoritePhoto.setClickable(true);
										
										if (exception == null) {
											Map<String, String> dimensions = new HashMap<String, String>();
											dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
											dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
											dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
											dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
											FlurryAgent.logEvent("The user has liked an image", dimensions);

											Answers.getInstance().logCustom(new CustomEvent("The user has liked an image")
											.putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
											.putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
											.putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
											.putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
											
											favoritePhoto.setActivated(true);
											((PhotoDetailActivity) context).isFavorite = true;

											// Same parsing as the unlike path, but adds one; for
											// example 11 becomes 12.
											totalFavorites.setText(Integer.toString(Integer.parseInt(totalFavorites.getText().toString().replace(" " + context.getText(R.string.A68FWNZ31), "")) + 1) + " " + context.getText(R.string.A68FWNZ31));
										}
										else if (!((PhotoDetailActivity) context).isFinishing()) {
											new AlertDialog.Builder(context)
											.setIcon(R.drawable.ic_error)
											.setTitle(R.string.AMCE5BQOR)
											.setMessage(context.getString(context.getResources().getIdentifier("e" + String.valueOf(exception.getCode() < 0 ? 0 : exception.getCode()), "string", context.getPackageName())))
											.show();
										}
									}
								});
							}
						}
					});
					// setOnClickListener made the button clickable; only the like lookup above makes it so.
					favoritePhoto.setClickable(false);
					
					TextView totalComments = (TextView) view.findViewById(R.id.total_comments);
					// Unlike likes, the comment count has no suffix and is never changed here.
					totalComments.setText(object.getNumber("totalComments").toString());
					
					final TextView caption = (TextView) view.findViewById(R.id.caption);
					caption.setText(object.getString("caption"));
					// Turns each match into the tail of its link: "@Alice" becomes "alice", "#Tag"
					// becomes "%23tag", so the # is escaped in the query string.
					Linkify.TransformFilter filter = new Linkify.TransformFilter() {
						public final String transformUrl(final Matcher match, String url) {
							return match.group(0).replace("@", "").replace("#", "%23").toLowerCase();
				        }
					};
		    		// "@\w*" also matches a bare "@", which links to an empty username.
		    		Pattern pattern = Pattern.compile("@\\w*");
		    		String scheme = "dranonex://user-detail?username=";
		    		Linkify.addLinks(caption, pattern, scheme, null, filter);
					// Requires at least one letter and no leading underscore: "#a1" links, while
					// "#123" and "#_a" do not.
					pattern = Pattern.compile("#(?!_)\\w*[a-zA-Z]+\\w*");
					scheme = "dranonex://photo-list-tag?tag=";
		    		Linkify.addLinks(caption, pattern, scheme, null, filter);
					// Web addresses are linked as they stand, with no scheme prefix and no
					// transform.
					pattern = Patterns.WEB_URL;
		    		Linkify.addLinks(caption, pattern, null, null, null);
				    
		    		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		    		final Button translateButton = (Button) view.findViewById(R.id.translate_button);
					// Translation is turned off for the current user's own photos.
					translateButton.setEnabled(!userObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()));
					translateButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The activated state marks a translated caption: not activated means
							// translate, activated means revert.
							if (!translateButton.isActivated()) {
								Map<String, String> dimensions = new HashMap<String, String>();
								dimensions.put("objectId", object.getObjectId());
								dimensions.put("isAd", object.getBoolean("isAd") ? "YES" : "NO");
								dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
								dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
								dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
								dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
								FlurryAgent.logEvent("A photo caption has been translated", dimensions);

								Answers.getInstance().logCustom(new CustomEvent("A photo caption has been translated")
								.putCustomAttribute("objectId", object.getObjectId())
								.putCustomAttribute("isAd", object.getBoolean("isAd") ? "YES" : "NO")
								.putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
								.putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
								.putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
								.putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
								
								progressBar.setVisibility(ProgressBar.VISIBLE);
								
								HashMap<String, Object> parameters = new HashMap<String, Object>();
								parameters.put("objectId", bundle.getString("objectId"));
								// The cloud function gets only the photo id and answers with the
								// translated text; the spinner stays visible until it answers,
								// with or without an error.
								ParseCloud.callFunctionInBackground("Translator.translate", parameters, new FunctionCallback<String>() {
									@Override
									public void done(String translated, ParseException exception) {
										progressBar.setVisibility(ProgressBar.INVISIBLE);
										
										// A second tap's answer finds the translation shown already.
										if (exception == null && !translateButton.isActivated()) {
											translateButton.setActivated(true);
											translateButton.setText(R.string.A7PR2UU35);
											
											// Saved as plain text, so the link spans are lost and
											// have to be added again on revert.
											originalCaption = caption.getText().toString();
											caption.setText(translated.trim());
											caption.setBackgroundColor(Color.parseColor("#1A00579B"));
										}
									}
								});
							}
							else {
								// The revert needs no server call; it only restores the saved text
								// and the look.
								translateButton.setActivated(false);
								translateButton.setText(R.string.A3ZH75EJB);
								
								// setText replaces the caption with plain text, so the links added
								// below are needed again.
								caption.setText(originalCaption);
								caption.setBackgroundColor(Color.TRANSPARENT);

								Linkify.TransformFilter filter = new Linkify.TransformFilter() {
									public final String transformUrl(final Matcher match, String url) {
										return match.group(0).replace("@", "").replace("#", "%23").toLowerCase();
							        }
								};
					    		// The same patterns as when the caption is first shown.
					    		Pattern pattern = Pattern.compile("@\\w*");
					    		String scheme = "dranonex://user-detail?username=";
					    		Linkify.addLinks(caption, pattern, scheme, null, filter);
								pattern = Pattern.compile("#(?!_)\\w*[a-zA-Z]+\\w*");
								scheme = "dranonex://photo-list-tag?tag=";
					    		Linkify.addLinks(caption, pattern, scheme, null, filter);
								pattern = Patterns.WEB_URL;
					    		Linkify.addLinks(caption, pattern, null, null, null);
							}
						}
					});
		    		
					// On the second, network answer, the fill-in above has run again, but the
					// "Clicks" event is skipped.
					if (isClickLogged) {
						return;
					}
					isClickLogged = true;
					// The event records the photo, whether it is an ad, and the viewing user's id,
					// profession, specialty and country.
					Map<String, String> dimensions = new HashMap<String, String>();
					dimensions.put("objectId", object.getObjectId());
					dimensions.put("isAd", object.getBoolean("isAd") ? "YES" : "NO");
					dimensions.put("user", ParseUser.getCurrentUser().getObjectId());
					dimensions.put("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId());
					dimensions.put("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId());
					dimensions.put("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId());
					FlurryAgent.logEvent("Clicks", dimensions);

					Answers.getInstance().logCustom(new CustomEvent("Clicks")
					.putCustomAttribute("objectId", object.getObjectId())
					.putCustomAttribute("isAd", object.getBoolean("isAd") ? "YES" : "NO")
					.putCustomAttribute("user", ParseUser.getCurrentUser().getObjectId())
					.putCustomAttribute("profession", ParseUser.getCurrentUser().getParseObject("profession").getObjectId())
					.putCustomAttribute("specialty", ParseUser.getCurrentUser().getParseObject("specialty").getObjectId())
					.putCustomAttribute("country", ParseUser.getCurrentUser().getParseObject("country").getObjectId()));
				}
			};
		});
		
		return view;
	}
	
	/**
	 * Returns the photo id from the bundle, so it is available before the query has answered.
	 */
	public String getObjectId() {
		return bundle.getString("objectId");
	}
}
