/*
 * Checks the forgot-password flow: the login screen starts the reset screen for a result, and a
 * known email makes the server mail a reset message to that address. An empty email is refused on
 * the screen itself, and an unknown one gets the server's error; neither sends mail. The outbox
 * folder the server writes mail to is read directly to prove which mails were sent.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Forgot password: from the login screen to the reset mail. */
public class PasswordResetActivityTest extends AppTestBase {

	@Test
	public void resetFromLoginSendsTheResetMail() throws Exception {
		String name = unique("reset");
		signUp(name, true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Started for a result; the returned request is kept so the reset's result can be handed
		// back to it later.
		login.findViewById(R.id.password_reset_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		PasswordResetActivity reset = open(started.intent);
		((EditText) reset.findViewById(R.id.email)).setText(name + "@example.com");
		reset.findViewById(R.id.done_button).performClick();

		// The screen finishes only when the server has answered the reset request.
		waitUntil("the reset request to finish", reset::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		waitUntil("the reset mail", () -> {
			for (File f : OUTBOX.listFiles()) {
				String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
				// A mail counts only if it has both the user's address and the reset subject, so
				// an earlier verification mail to the same address does not match.
				if (text.contains("To: " + name + "@example.com") && text.contains("Subject: Password Reset")) {
					return true;
				}
			}
			return false;
		});
		// Robolectric does not deliver the result by itself; handing it over makes the login
		// screen show its reset-sent dialog.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(reset).getResultIntent());
		assertEquals(login.getString(R.string.login_password_reset_sent),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void emptyOrUnknownEmailShowsItsErrorDialogAndSendsNoMail() throws Exception {
		PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
		reset.findViewById(R.id.done_button).performClick();
		// Read right after the click with no wait, so the empty email is refused before any server
		// call.
		assertEquals(reset.getString(R.string.ADQHOLOK7),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		String unknown = unique("nobody") + "@example.com";
		((EditText) reset.findViewById(R.id.email)).setText(unknown);
		reset.findViewById(R.id.done_button).performClick();
		// The second dialog shown is the server's answer to the unknown address.
		waitUntil("the server's answer", () -> ShadowDialog.getShownDialogs().size() == 2);
		assertEquals(reset.getString(R.string.e101),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(reset.isFinishing());
		// No mail in the outbox may be addressed to the unknown email.
		for (File f : OUTBOX.listFiles()) {
			assertFalse(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("To: " + unknown));
		}
	}
}
