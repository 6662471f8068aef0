/*
 * Exercises a profile screen against a live Parse server. One test follows and unfollows another
 * user and watches the follower count both on screen and on the server. Another asks for
 * verification from the user's own profile and looks for the mail it sends in the outbox folder.
 * The last reports a user twice and checks that only one report Activity row exists. The helpers
 * build the options menu by hand and read TextViews and the title or message of the latest alert
 * dialog.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

/** A profile: its counts, follow and unfollow, asking for verification, reporting its user. */
public class UserDetailActivityTest extends AppTestBase {

	@Test
	public void followAndUnfollowMoveTheFollowerCount() throws Exception {
		String other = unique("followed");
		String otherId = signUp(other, true).getString("objectId");
		ParseUser.logIn(other, "pw-" + other);
		SearchActivityTest.postPhoto("One");
		SearchActivityTest.logInNew("follower");
		UserDetailActivity profile = UserListsTest.profileOf(otherId, other);
		assertEquals("1", text(profile, R.id.total_photos));
		assertEquals("0", text(profile, R.id.total_followers));
		assertEquals(View.GONE, profile.findViewById(R.id.button_become_verified).getVisibility());

		View follow = profile.findViewById(R.id.button_person_add);
		// A fixed 1.5 s wait lets the profile's background follow-state lookup finish before the
		// click, because the condition turns true only once the clock passes end.
		long end = System.currentTimeMillis() + 1500;
		waitUntil("the follow state", () -> System.currentTimeMillis() > end);
		follow.performClick();
		// Waiting for the button to be enabled again makes sure the first request has finished
		// before the second click toggles the follow back.
		waitUntil("one follower", () -> text(profile, R.id.total_followers).equals("1") && follow.isEnabled());
		waitUntil("one follower on the server", () -> rest("GET", "/users/" + otherId, null, null).getInt("totalFollowers") == 1);
		follow.performClick();
		waitUntil("no follower", () -> text(profile, R.id.total_followers).equals("0") && !follow.isSelected());
		waitUntil("no follower on the server", () -> rest("GET", "/users/" + otherId, null, null).getInt("totalFollowers") == 0);

		profile.onBackPressed();
		// Back sets RESULT_OK, so the screen that opened the profile can bring itself up to date.
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
	}

	@Test
	public void askingForVerificationSendsARequest() throws Exception {
		SearchActivityTest.logInNew("unverified");
		ParseUser me = ParseUser.getCurrentUser();
		UserDetailActivity profile = UserListsTest.profileOf(me.getObjectId(), me.getUsername());
		// On the user's own profile the follow button and the report item are hidden and the
		// verification button shows, the reverse of the first test.
		assertEquals(View.GONE, profile.findViewById(R.id.button_person_add).getVisibility());
		assertFalse(menuOf(profile).findItem(R.id.report_spam).isVisible());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.button_become_verified).getVisibility());

		profile.findViewById(R.id.button_become_verified).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the request in the outbox", () -> {
			// Each outbox file is one sent mail. A match needs the verify-profile recipient and
			// the username followed by a space, so a longer name that starts with this one does
			// not match.
			for (File f : OUTBOX.listFiles()) {
				String mail = new String(Files.readAllBytes(f.toPath()), "UTF-8");
				if (mail.contains("To: verify-profile") && mail.contains("@" + me.getUsername() + " ")) {
					return true;
				}
			}
			return false;
		});
		waitUntil("the done dialog", () -> profile.getString(R.string.A26C59UE4).equals(titleOfLastDialog()));
	}

	@Test
	public void aUserIsReportedOnlyOnce() throws Exception {
		String other = unique("reported");
		String otherId = signUp(other, true).getString("objectId");
		String session = SearchActivityTest.logInNew("reporter");
		UserDetailActivity profile = UserListsTest.profileOf(otherId, other);
		assertTrue(menuOf(profile).findItem(R.id.report_spam).isVisible());
		assertFalse(menuOf(profile).findItem(R.id.edit_user).isVisible());

		report(profile);
		waitUntil("the done dialog", () -> profile.getString(R.string.ALXW4YILH).equals(messageOfLastDialog()));
		// The query matches report rows from the current user to the reported one. A count of one
		// both before and after the second report shows the second attempt only brought up a
		// warning.
		String where = new JSONObject().put("type", "report").put("toUser", pointer("_User", otherId))
				.put("fromUser", pointer("_User", ParseUser.getCurrentUser().getObjectId())).toString();
		assertEquals(1, rest("GET", "/classes/Activity?where=" + URLEncoder.encode(where, "UTF-8"), null, session).getJSONArray("results").length());

		report(profile);
		waitUntil("the warning", () -> profile.getString(R.string.AIEPFMS92).equals(titleOfLastDialog()));
		assertEquals(1, rest("GET", "/classes/Activity?where=" + URLEncoder.encode(where, "UTF-8"), null, session).getJSONArray("results").length());
	}

	private static void report(UserDetailActivity profile) {
		// The reset clears the previous dialog, so the dialog read next is the one this report
		// opened.
		ShadowAlertDialog.reset();
		shadowOf(profile).clickMenuItem(R.id.report_spam);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static Menu menuOf(UserDetailActivity profile) {
		// A fresh RoboMenu filled by onCreateOptionsMenu shows which items the screen makes
		// visible for this profile.
		Menu menu = new RoboMenu(profile);
		profile.onCreateOptionsMenu(menu);
		return menu;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String titleOfLastDialog() {
		// String.valueOf turns a missing title into the text "null", so a comparison fails instead
		// of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static String messageOfLastDialog() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
