package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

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
