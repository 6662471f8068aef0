/*
 * Drives a signed-in user from the main screen's drawer to their own profile, taps the log-out
 * menu item and checks what follows: LoginActivity starts next, both the profile and the main
 * screen finish, the Parse current user is cleared, and the stored username and password are gone
 * from the preferences file.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Log out from the user's own profile. */
public class UserDetailActivityLogOutTest extends AppTestBase {

	@Test
	public void logOutGoesToLoginAndClosesTheScreensBelow() throws Exception {
		String name = unique("logout");
		signUp(name, true);
		ParseUser.logIn(name, "pw-" + name);
		// Credentials are stored first, so the last assertions show that log-out removes them
		// rather than that they were never there.
		storeCredentials(name);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		UserDetailActivity detail = open(nextStarted(main));

		assertTrue(shadowOf(detail).clickMenuItem(R.id.log_out));
		Intent next = nextStarted(detail);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		waitUntil("the screens to close", () -> detail.isFinishing() && main.isFinishing());
		assertNull(ParseUser.getCurrentUser());
		SharedPreferences preferences = detail.getSharedPreferences("SharedPreferences", 0);
		assertFalse(preferences.contains("username"));
		assertFalse(preferences.contains("password"));
	}
}
