/*
 * Checks the login screen end to end against the REST server: a verified user reaches the Home
 * page, and a wrong password or an unverified email is refused with a dialog. logIn types the
 * credentials and presses the button without waiting. Each test then waits for a started screen or
 * an alert dialog and checks where the user and stored preferences stand.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen: log in, its refusals and errors. */
public class LoginActivityTest extends AppTestBase {

	private LoginActivity logIn(String username, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText(username);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// Returns right after the click; the login itself finishes later on the main looper.
		return login;
	}

	private String latestDialogMessage() throws Exception {
		// Waits for any alert dialog, since the login's answer comes back asynchronously.
		waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void verifiedUserLogsInToHomeAndNoPasswordIsStored() throws Exception {
		String name = unique("login");
		signUp(name, true);
		LoginActivity login = logIn(name, "pw-" + name);
		Intent next = nextStarted(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		SharedPreferences preferences = login.getSharedPreferences("SharedPreferences", 0);
		// Only the username may be kept after a successful login; the password must never reach
		// the preferences.
		assertFalse(preferences.contains("password"));
		assertEquals(name, com.parse.ParseUser.getCurrentUser().getUsername());
		MainActivity main = open(next);
		waitUntil("the Home list", () -> main.getFragmentManager().findFragmentById(R.id.container) instanceof PhotoListHomeFragment);
		// The Home page sets the screen title once it is shown.
		assertEquals(main.getString(R.string.AGQ46ZUS3), main.getTitle().toString());
	}

	@Test
	public void wrongPasswordShowsE101() throws Exception {
		String name = unique("loginbad");
		signUp(name, true);
		LoginActivity login = logIn(name, "wrong");
		assertEquals(login.getString(R.string.e101), latestDialogMessage());
		// A refused login starts no screen and leaves the login screen open for another try.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void unverifiedUserIsRefused() throws Exception {
		String name = unique("loginunv");
		signUp(name, false);
		LoginActivity login = logIn(name, "pw-" + name);
		assertEquals(login.getString(R.string.login_email_not_verified), latestDialogMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// An unverified account is refused without keeping a session or a stored username.
		assertNull(com.parse.ParseUser.getCurrentUser());
		assertFalse(login.getSharedPreferences("SharedPreferences", 0).contains("username"));
	}
}
