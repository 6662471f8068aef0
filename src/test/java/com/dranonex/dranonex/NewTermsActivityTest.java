/*
 * Checks the new-terms screen for a verified user whose acceptedTermsAt is set back to 2019 over
 * REST with the user's own session. Logging in then leads to the terms screen. Accepting saves a
 * newer acceptedTermsAt and opens Home. Declining logs out, clears the stored credentials and
 * returns to login.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** New terms: a user who accepted older terms must accept the new ones or is logged out. */
public class NewTermsActivityTest extends AppTestBase {

	/** A verified user whose accepted terms are older than the config's newTermsAt (2020-01-01). */
	private static JSONObject userWithOldTerms(String name) throws Exception {
		JSONObject user = signUp(name, true);
		rest("PUT", "/users/" + user.getString("objectId"), new JSONObject().put("acceptedTermsAt",
				new JSONObject().put("__type", "Date").put("iso", "2019-01-01T00:00:00.000Z")), user.getString("sessionToken"));
		return user;
	}

	@Test
	public void loginOpensNewTermsAndAcceptSavesAndShowsHome() throws Exception {
		String name = unique("terms");
		String id = userWithOldTerms(name).getString("objectId");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText(name);
		((EditText) login.findViewById(R.id.et_password)).setText("pw-" + name);
		login.findViewById(R.id.login_button).performClick();
		Intent next = nextStarted(login);
		assertEquals(NewTermsActivity.class.getName(), next.getComponent().getClassName());

		NewTermsActivity terms = open(next);
		assertFalse(terms.findViewById(R.id.accept_button).isEnabled());
		terms.findViewById(R.id.agree_checkBox).performClick();
		// checkedPerformClick only clicks an enabled, clickable view, so true here proves ticking
		// the box enabled the accept button.
		assertTrue(shadowOf((android.view.View) terms.findViewById(R.id.accept_button)).checkedPerformClick());
		assertEquals(MainActivity.class.getName(), nextStarted(terms).getComponent().getClassName());
		assertTrue(terms.isFinishing());
		// ISO dates compare as strings; for example "2019-01-01T00:00:00.000Z" sorts before "2020"
		// and any later date after it, so the loop ends once the server holds the new acceptance
		// date.
		waitUntil("acceptedTermsAt saved", () -> rest("GET", "/users/" + id, null, null)
				.getJSONObject("acceptedTermsAt").getString("iso").compareTo("2020") > 0);
	}

	@Test
	public void declineLogsOutToLogin() throws Exception {
		String name = unique("termsno");
		userWithOldTerms(name);
		ParseUser.logIn(name, "pw-" + name);
		// Credentials are stored first so the decline can be shown to remove them.
		storeCredentials(name);
		NewTermsActivity terms = Robolectric.buildActivity(NewTermsActivity.class).setup().get();
		terms.findViewById(R.id.cancel_button).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(terms).getComponent().getClassName());
		assertTrue(terms.isFinishing());
		assertNull(ParseUser.getCurrentUser());
		// Both the username and the password are removed on decline, along with the session
		// checked above.
		assertFalse(terms.getSharedPreferences("SharedPreferences", 0).contains("username"));
		assertFalse(terms.getSharedPreferences("SharedPreferences", 0).contains("password"));
	}
}
