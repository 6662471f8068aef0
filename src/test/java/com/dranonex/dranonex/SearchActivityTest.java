/*
 * Runs SearchActivity against server data. Users are created and given full names over REST, and a
 * third user logs in to search. The text typed into the search box decides which list fragment, if
 * any, fills the users or tags container. Rows are awaited and tapped, and the started intent is
 * checked for the next screen and its extra. SettingsActivityTest reuses logInNew to get a
 * verified logged-in user.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The search screen: users by letters of their name, tags by letters of the tag. */
public class SearchActivityTest extends AppTestBase {

	@Test
	public void threeLettersOfANameListTheUserWhoOpensTheProfile() throws Exception {
		String name = unique("quinn");
		String target = unique("srch");
		JSONObject user = signUp(target, true);
		String targetId = user.getString("objectId");
		// The REST update uses the target's own session token returned by signUp.
		rest("PUT", "/users/" + targetId, new JSONObject().put("fullName", "Dr " + name), user.getString("sessionToken"));
		// Someone of the same name whose e-mail is not verified yet is not listed.
		String unverified = unique("srch");
		JSONObject other = signUp(unverified, false);
		rest("PUT", "/users/" + other.getString("objectId"), new JSONObject().put("fullName", "Dr " + name), other.getString("sessionToken"));
		// A third, verified user does the searching, so neither named user is the one logged in.
		logInNew("seeker");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText text = (EditText) search.findViewById(R.id.search_text);

		// Two characters padded with spaces; this needs unique to return at least seven
		// characters, since the prefix quinn has five. Idling the main looper lets any posted
		// search run before checking that no users fragment was added.
		text.setText(" " + name.substring(5, 7) + " ");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(search.getFragmentManager().findFragmentById(R.id.users_container));

		// Letters from the middle of the name, typed in capitals.
		text.setText(name.substring(2).toUpperCase());
		// substring(2) starts inside the prefix, so the query is text from the middle of the name,
		// in capitals.
		ListView users = listIn(search, R.id.users_container, UserListSearchFragment.class);
		int row = UserListsTest.waitForRow(users, u -> u.getObjectId().equals(targetId));
		// Exactly one row: the unverified user with the same full name is left out.
		assertEquals(1, users.getAdapter().getCount());
		users.performItemClick(null, row, 0);
		Intent next = nextStarted(search);
		assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(targetId, next.getStringExtra("objectId"));

		// Going back to two characters removes the users fragment again.
		text.setText(name.substring(5, 7));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(search.getFragmentManager().findFragmentById(R.id.users_container));
	}

	@Test
	public void theTagsTabListsTheTagWhichOpensItsPhotos() throws Exception {
		String tag = unique("tg");
		logInNew("tagger");
		String photoId = postPhoto("Seen today #" + tag);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.search_text)).setText(tag.substring(2));
		listIn(search, R.id.users_container, UserListSearchFragment.class);

		((TabHost) search.findViewById(R.id.tabHost)).setCurrentTab(SearchActivity.TAB_TAGS);
		ListView tags = listIn(search, R.id.tags_container, TagListSearchFragment.class);
		// Switching to the tags tab empties the users container.
		assertNull(search.getFragmentManager().findFragmentById(R.id.users_container));
		// Tags are stored with their leading #, so the row is matched against # plus the tag.
		tags.performItemClick(null, UserListsTest.waitForRow(tags, t -> ("#" + tag).equals(t.getString("tag"))), 0);
		Intent next = nextStarted(search);
		assertEquals(PhotoListTagActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("#" + tag, next.getStringExtra("tag"));

		PhotoListTagActivity photos = open(next);
		ListView list = listIn(photos, R.id.container, PhotoListTagFragment.class);
		UserListsTest.waitForRow(list, p -> p.getObjectId().equals(photoId));
	}

	/** Signs up a verified user and logs in as it; returns the session. */
	static String logInNew(String prefix) throws Exception {
		String name = unique(prefix);
		signUp(name, true);
		// The password follows the pw- plus name rule these tests use with signUp.
		return ParseUser.logIn(name, "pw-" + name).getSessionToken();
	}

	/** Posts a photo as the logged-in user, as the upload screen does; returns its id. */
	static String postPhoto(String caption) throws Exception {
		ParseObject photo = new ParseObject("Photo");
		// The file bytes are the three letters png, not an image.
		photo.put("image", new ParseFile("photo.png", "png".getBytes()));
		photo.put("caption", caption);
		// Synchronous save under the current user; the object id is set only once it returns.
		photo.save();
		return photo.getObjectId();
	}

	/** The list of the fragment of that class once the container shows it. */
	static ListView listIn(android.app.Activity screen, int container, Class<? extends android.app.ListFragment> cls) throws Exception {
		// isInstance is false for null, so this also waits while the container is still empty.
		waitUntil(cls.getSimpleName(), () -> cls.isInstance(screen.getFragmentManager().findFragmentById(container)));
		return ((android.app.ListFragment) screen.getFragmentManager().findFragmentById(container)).getListView();
	}
}
