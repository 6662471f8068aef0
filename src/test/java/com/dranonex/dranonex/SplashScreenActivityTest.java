/*
 * Starts SplashScreenActivity with and without a logged-in verified user and checks which screen
 * it launches next; in the logged-in case it also opens MainActivity to check the Home list and
 * title.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: the launcher screen routes by the session kept of the logged-in user. */
public class SplashScreenActivityTest extends AppTestBase {

	@Test
	public void withoutCredentialsGoesToLogin() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void withCredentialsOfVerifiedUserShowsHome() throws Exception {
		String name = unique("splash");
		signUp(name, true);
		storeCredentials(name);
		ParseUser.logIn(name, "pw-" + name);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent next = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// After routing, no password key is left in the SharedPreferences file.
		assertFalse(splash.getSharedPreferences("SharedPreferences", 0).contains("password"));
		MainActivity main = open(next);
		// The Home list fragment is added after setup, so the test waits for it.
		waitUntil("the Home list", () -> main.getFragmentManager().findFragmentById(R.id.container) instanceof PhotoListHomeFragment);
		assertEquals(main.getString(R.string.AGQ46ZUS3), main.getTitle().toString());
	}
}
