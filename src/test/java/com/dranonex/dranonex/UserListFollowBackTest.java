/*
 * Checks that a user list catches up after the profile it opened changes a follow. The test
 * follows a user from a third user's followers list, opens that follower's profile in a subclass,
 * unfollows there and presses Back. It then hands the result code, recorded when the profile first
 * finishes, to the list through receiveResult, and waits for the list row to show the unfollow.
 * Fixed pauses let background lookups finish, and follow rows are counted on the server.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Following from a user list, then changing it on the profile: Back brings the list up to date. */
public class UserListFollowBackTest extends AppTestBase {

	@Test
	public void followFromListThenUnfollowOnProfileShowsOnListAfterBack() throws Exception {
		String owner = unique("flwown");
		final String ownerId = signUp(owner, true).getString("objectId");
		final String follower = unique("flwfol");
		JSONObject followerAccount = signUp(follower, true);
		final String followerId = followerAccount.getString("objectId");
		// The follower follows the owner, so the follower appears on the owner's followers list
		// opened below.
		rest("POST", "/classes/Activity", new JSONObject().put("type", "follow")
				.put("fromUser", pointer("_User", followerId)).put("toUser", pointer("_User", ownerId)),
				followerAccount.getString("sessionToken"));
		String me = unique("flwme");
		signUp(me, true);
		ParseUser.logIn(me, "pw-" + me);

		UserListFollowersActivity list = open(new Intent(RuntimeEnvironment.getApplication(), UserListFollowersActivity.class).putExtra("objectId", ownerId));
		final ListView listView = ((ListFragment) list.getFragmentManager().findFragmentById(R.id.container)).getListView();
		waitUntil("the follower's row", () -> row(listView, follower) != null);
		// The pause lets the row's background lookups finish before the icon is clicked.
		settle();
		final View icon = row(listView, follower).findViewById(R.id.icon_person_add);
		assertFalse(icon.isSelected());
		icon.performClick();
		// follows counts rows on the server, so this wait ends only once the follow is saved, not
		// just shown.
		waitUntil("the follow row", () -> icon.isEnabled() && follows(followerId) == 1);
		assertTrue(icon.isSelected());

		listView.performItemClick(row(listView, follower), 0, 0);
		Intent profileIntent = nextStarted(list);
		assertEquals(followerId, profileIntent.getStringExtra("objectId"));
		// The started intent is replayed into FinishingProfile so that the result code at finish
		// can be recorded.
		final FinishingProfile profile = Robolectric.buildActivity(FinishingProfile.class, new Intent(profileIntent).setClass(list, FinishingProfile.class)).setup().get();
		final Button personAdd = (Button) profile.findViewById(R.id.button_person_add);
		waitUntil("the profile in the following state", () -> personAdd.isSelected() && ((TextView) profile.findViewById(R.id.total_followers)).getText().toString().equals("1"));
		settle();
		personAdd.performClick();
		waitUntil("the unfollow", () -> ((TextView) profile.findViewById(R.id.total_followers)).getText().toString().equals("0"));
		assertEquals(0, follows(followerId));

		profile.onBackPressed();
		assertEquals(Activity.RESULT_OK, (int) profile.resultAtFinish);
		// The list gets the result through receiveResult, with the code recorded at finish and the
		// profile's result intent.
		shadowOf(list).receiveResult(profileIntent, profile.resultAtFinish, shadowOf(profile).getResultIntent());
		waitUntil("the list in the not-following state", () -> !row(listView, follower).findViewById(R.id.icon_person_add).isSelected());
	}

	/**
	 * The profile screen; as the system does, it delivers the result set when the screen first
	 * finishes (a screen already finished, e.g. by the framework's Back, delivered RESULT_CANCELED).
	 */
	public static class FinishingProfile extends UserDetailActivity {
		Integer resultAtFinish;

		@Override
		public void finish() {
			if (resultAtFinish == null) {
				// Only the first call records. If the screen was already finishing, the code is
				// RESULT_CANCELED; otherwise it is the code set so far. Later calls keep that
				// value.
				resultAtFinish = isFinishing() ? Activity.RESULT_CANCELED : shadowOf(this).getResultCode();
			}
			super.finish();
		}
	}

	private static View row(ListView listView, String username) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			TextView name = (TextView) listView.getChildAt(i).findViewById(R.id.username);
			// Rows show the username with an @ prefix, and rows without that view are skipped.
			// Null means no shown row matches, which is what waitUntil polls for.
			if (name != null && name.getText().toString().equals("@" + username)) {
				return listView.getChildAt(i);
			}
		}
		return null;
	}

	/** Lets the background lookups of a screen finish. */
	private static void settle() throws Exception {
		// waitUntil serves as a clock here: its condition turns true only 1.5 s after this call.
		final long end = System.currentTimeMillis() + 1500;
		waitUntil("the lookups", () -> System.currentTimeMillis() > end);
	}

	private static int follows(String toUserId) throws Exception {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Activity");
		// count runs a blocking server query, so it sees only saved rows.
		query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
		query.whereEqualTo("toUser", ParseObject.createWithoutData("_User", toUserId));
		query.whereEqualTo("type", "follow");
		return query.count();
	}
}
