/*
 * Drives sign-up through Robolectric. The first test starts on LoginActivity and opens
 * RegisterActivity from the intent the register button started. It fills the text fields, answers
 * each picker with a prepared result intent and submits. It then hands RegisterActivity's result
 * back to LoginActivity as if that screen had returned, and reads the new user back over REST to
 * check its saved pointers and the verification mail. The second test submits with no username and
 * expects an error dialog instead of a finished screen.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

/** Sign-up: from the login screen through the sign-up form and its pickers. */
public class RegisterActivityTest extends AppTestBase {

	/** Taps the picker field and gives the picker's answer back as the system would. */
	private static void pick(Activity activity, int field, Class<?> picker, Intent answer) {
		activity.findViewById(field).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Fails the test if the field opened a screen other than the expected picker class.
		assertEquals(picker.getName(), started.intent.getComponent().getClassName());
		// receiveResult is given the same intent that was started so Robolectric can match it to
		// its request code; the answer always carries RESULT_OK.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer);
	}

	@Test
	public void signUpFromLoginFillsTheLoginForm() throws Exception {
		String name = unique("register");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		// open receives the exact intent LoginActivity started, and that intent is reused later
		// when the result is delivered back.
		RegisterActivity register = open(started.intent);

		((EditText) register.findViewById(R.id.et_username)).setText(name);
		((EditText) register.findViewById(R.id.et_password)).setText("pw-" + name);
		((EditText) register.findViewById(R.id.et_email)).setText(name + "@example.com");
		pick(register, R.id.et_profession, ProfessionActivity.class,
				new Intent().putExtra("objectId", "professn02").putExtra("displayName", "Profession 2"));
		pick(register, R.id.et_specialty, SpecialtyActivity.class,
				new Intent().putExtra("objectId", "specialt02").putExtra("displayName", "Specialty 2"));
		// The country answer carries displayNameShort and alpha2Code instead of displayName,
		// unlike the other two pickers.
		pick(register, R.id.et_country, CountryActivity.class,
				new Intent().putExtra("objectId", "countryES1").putExtra("displayNameShort", "ES").putExtra("alpha2Code", "ES"));
		register.findViewById(R.id.done_button).performClick();

		// Sign-up finishes asynchronously, so the test waits for RegisterActivity to finish before
		// reading its result code.
		waitUntil("the sign-up to finish", register::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// LoginActivity gets RegisterActivity's result intent unchanged; the two assertions that
		// follow show it fills username and password from that intent.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		assertEquals(name, ((EditText) login.findViewById(R.id.et_username)).getText().toString());
		assertEquals("pw-" + name, ((EditText) login.findViewById(R.id.et_password)).getText().toString());

		// Filters users by a where clause, the JSON object with the username URL-encoded as UTF-8,
		// and takes the first match.
		JSONObject user = rest("GET", "/users?where=" + URLEncoder.encode(new JSONObject().put("username", name).toString(), "UTF-8"), null, null)
				.getJSONArray("results").getJSONObject(0);
		assertEquals("professn02", user.getJSONObject("profession").getString("objectId"));
		assertEquals("specialt02", user.getJSONObject("specialty").getString("objectId"));
		assertEquals("countryES1", user.getJSONObject("country").getString("objectId"));
		assertTrue(user.has("profilePicture"));
		// The new account starts unverified, and the mail sent to its address contains the word
		// verify.
		assertFalse(user.getBoolean("emailVerified"));
		assertTrue(mailTo(name + "@example.com").contains("verify"));
	}

	@Test
	public void emptyUsernameShowsItsErrorDialog() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.et_password)).setText("pw");
		// Only the password is filled, so the username check is the one that trips.
		register.findViewById(R.id.done_button).performClick();
		assertEquals(register.getString(R.string.AQCCEPRHE),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The activity stays open after a failed check.
		assertFalse(register.isFinishing());
	}
}
