package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import java.util.function.Predicate;

/** The lists a profile opens: photos, following, followers, and the users of the same profession, specialty, country. */
public class UserListsTest extends AppTestBase {

	@Test
	public void theCountsOpenThePhotosFollowingAndFollowers() throws Exception {
		String other = unique("listed");
		String otherId = signUp(other, true).getString("objectId");
		String otherSession = ParseUser.logIn(other, "pw-" + other).getSessionToken();
		String photoId = SearchActivityTest.postPhoto("Mine");
		String me = unique("lister");
		String myId = signUp(me, true).getString("objectId");
		rest("POST", "/classes/Activity", new JSONObject().put("type", "follow").put("fromUser", pointer("_User", otherId))
				.put("toUser", pointer("_User", myId)), otherSession);
		ParseUser.logIn(me, "pw-" + me);

		UserDetailActivity profile = profileOf(otherId, other);
		assertEquals(PhotoDetailActivity.class.getName(), opensList(profile, R.id.total_photos, PhotoListUserActivity.class, otherId,
				p -> p.getObjectId().equals(photoId)).getComponent().getClassName());
		assertEquals(myId, opensList(profile, R.id.total_following, UserListFollowingActivity.class, otherId,
				a -> a.getParseObject("toUser").getObjectId().equals(myId)).getStringExtra("objectId"));
		assertEquals(otherId, opensList(profileOf(myId, me), R.id.total_followers, UserListFollowersActivity.class, myId,
				a -> a.getParseObject("fromUser").getObjectId().equals(otherId)).getStringExtra("objectId"));
	}

	@Test
	public void theIconsOpenTheUsersOfTheSameProfessionSpecialtyAndCountry() throws Exception {
		String me = unique("peer");
		signUp(me, true);
		String other = unique("colleague");
		String otherId = signUp(other, true).getString("objectId");
		ParseUser.logIn(me, "pw-" + me);

		UserDetailActivity profile = profileOf(otherId, other);
		int[] icons = {R.id.icon_group_profession, R.id.icon_group_specialty, R.id.icon_group_country};
		Class<?>[] lists = {UserListProfessionActivity.class, UserListSpecialtyActivity.class, UserListCountryActivity.class};
		String[] ids = {"professn01", "specialt01", "countryUS1"};
		for (int i = 0; i < 3; i++) {
			Intent next = opensList(profile, icons[i], lists[i], ids[i], u -> u.getObjectId().equals(otherId));
			assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(otherId, next.getStringExtra("objectId"));
		}
		// The country list leaves out the one who looks at it.
		ListView country = SearchActivityTest.listIn(lastList, R.id.container, ListFragment.class);
		for (int i = 0; i < country.getAdapter().getCount(); i++) {
			Object row = country.getAdapter().getItem(i);
			assertTrue(row == null || !((ParseObject) row).getObjectId().equals(ParseUser.getCurrentUser().getObjectId()));
		}
	}

	/**
	 * Each user list binds a row view it had to another user's row as it scrolls: the view shows
	 * the new user's follow state, picture and name, whatever it showed or was answered before.
	 * The first user has a picture and is followed by the viewer; the second has neither picture
	 * nor full name. Both follow a hub user, are followed by it and like its photo.
	 */
	@Test
	public void aRecycledRowShowsItsOwnUser() throws Exception {
		String base = unique("recycl");
		JSONObject[] users = {signUp(base + "a", true), signUp(base + "b", true)};
		ParseUser.logIn(base + "a", "pw-" + base + "a");
		givePicture();
		rest("PUT", "/users/" + users[1].getString("objectId"), new JSONObject().put("fullName", new JSONObject().put("__op", "Delete")),
				users[1].getString("sessionToken"));
		String hubName = unique("hub");
		JSONObject hub = signUp(hubName, true);
		String hubId = hub.getString("objectId");
		ParseUser.logIn(hubName, "pw-" + hubName);
		String photoId = SearchActivityTest.postPhoto("Hub");
		for (JSONObject user : users) {
			follow(hub, user);
			follow(user, hub);
			rest("POST", "/classes/Activity", new JSONObject().put("type", "like").put("photo", pointer("Photo", photoId))
					.put("fromUser", pointer("_User", user.getString("objectId"))).put("toUser", pointer("_User", hubId)), user.getString("sessionToken"));
		}
		String viewerName = unique("viewer");
		follow(signUp(viewerName, true), users[0]);
		ParseUser.logIn(viewerName, "pw-" + viewerName);

		Class<?>[] lists = {UserListFollowingActivity.class, UserListFollowersActivity.class, UserListFavoritesActivity.class,
				UserListProfessionActivity.class, UserListSpecialtyActivity.class, UserListCountryActivity.class};
		String[] ids = {hubId, hubId, photoId, "professn01", "specialt01", "countryUS1"};
		for (int i = 0; i <= lists.length; i++) {
			ListView list;
			if (i < lists.length) {
				list = SearchActivityTest.listIn(open(new Intent(RuntimeEnvironment.getApplication(), lists[i]).putExtra("objectId", ids[i])),
						R.id.container, ListFragment.class);
			} else {
				SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
				((EditText) search.findViewById(R.id.search_text)).setText(base);
				list = SearchActivityTest.listIn(search, R.id.users_container, UserListSearchFragment.class);
			}
			recycles(list, waitForRow(list, about(users[0].getString("objectId"))), waitForRow(list, about(users[1].getString("objectId"))));
		}
	}

	/**
	 * Binds the first row into a new view, then again, and while the answers of that binding wait
	 * on the main thread, the second row into the same view: it shows neither the follow state nor
	 * the picture of the first row's user, now or when those answers arrive.
	 */
	static void recycles(ListView list, int withPicture, int other) throws Exception {
		ListAdapter rows = list.getAdapter();
		View row = rows.getView(withPicture, null, list);
		ImageButton follow = (ImageButton) row.findViewById(R.id.icon_person_add);
		ImageView picture = (ImageView) row.findViewById(R.id.profile_photo);
		waitUntil("the first row's state", () -> follow == null || follow.isSelected());
		rows.getView(withPicture, row, list);
		Thread.sleep(500);
		rows.getView(other, row, list);
		Drawable shown = picture.getDrawable();
		assertTrue(follow == null || !follow.isSelected() && follow.isEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(follow == null || !follow.isSelected());
		assertSame(shown, picture.getDrawable());
	}

	/** Gives the logged-in user a profile picture. */
	static void givePicture() throws Exception {
		ParseUser.getCurrentUser().put("profilePicture", new ParseFile("face.png", Files.readAllBytes(new File("src/main/res/drawable/ic_done.png").toPath())));
		ParseUser.getCurrentUser().save();
	}

	private static void follow(JSONObject from, JSONObject to) throws Exception {
		rest("POST", "/classes/Activity", new JSONObject().put("type", "follow").put("fromUser", pointer("_User", from.getString("objectId")))
				.put("toUser", pointer("_User", to.getString("objectId"))), from.getString("sessionToken"));
	}

	/** A row that is that user or names it as the one who follows, is followed or likes. */
	private static Predicate<ParseObject> about(String userId) {
		return r -> userId.equals(r.getObjectId()) || r.getParseObject("fromUser") != null && userId.equals(r.getParseObject("fromUser").getObjectId())
				|| r.getParseObject("toUser") != null && userId.equals(r.getParseObject("toUser").getObjectId());
	}

	private Activity lastList;

	/** The profile of that user, once it shows. */
	static UserDetailActivity profileOf(String objectId, String username) throws Exception {
		UserDetailActivity profile = Robolectric.buildActivity(UserDetailActivity.class,
				new Intent().putExtra("objectId", objectId)).setup().get();
		waitUntil("the profile", () -> ((TextView) profile.findViewById(R.id.username)).getText().toString().equals("@" + username));
		return profile;
	}

	/** Taps the button, checks the list screen it opens, taps the wanted row there; returns the intent the row starts. */
	private Intent opensList(Activity profile, int button, Class<?> screen, String objectId, Predicate<ParseObject> wanted) throws Exception {
		profile.findViewById(button).performClick();
		Intent intent = nextStarted(profile);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(objectId, intent.getStringExtra("objectId"));
		lastList = open(intent);
		ListView list = SearchActivityTest.listIn(lastList, R.id.container, ListFragment.class);
		list.performItemClick(null, waitForRow(list, wanted), 0);
		return nextStarted(lastList);
	}

	/** Waits until the list holds a row the predicate accepts; returns its position. */
	static int waitForRow(ListView list, Predicate<ParseObject> wanted) throws Exception {
		int[] found = {-1};
		waitUntil("the row", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object row = list.getAdapter().getItem(i);
				if (row instanceof ParseObject && wanted.test((ParseObject) row)) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
