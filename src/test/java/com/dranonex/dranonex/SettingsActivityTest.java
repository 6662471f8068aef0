/*
 * Checks SettingsActivity with a freshly logged-in user. The clear-cache button sits behind a
 * confirm dialog. Two e-mail checkboxes have their state polled on the user through the SDK. Three
 * push checkboxes must keep their state into a new settings screen through the installation stored
 * on the device.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import com.parse.ParseInstallation;
import com.parse.ParseInstallationUtility;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings: clearing the cache, the e-mail toggles on the user, the push toggles on the installation. */
public class SettingsActivityTest extends AppTestBase {

	@Test
	public void clearingTheCacheDropsCachedResults() throws Exception {
		SearchActivityTest.logInNew("clearer");
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Language");
		// NETWORK_ELSE_CACHE stores the network result, so the query has a cached result before
		// the settings screen runs.
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.find();
		assertTrue(query.hasCachedResult());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.clear_cache_button).performClick();
		// Clearing happens only after the confirm dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the posted clear run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(query.hasCachedResult());
	}

	@Test
	public void theEmailTogglesAreSavedOnTheUser() throws Exception {
		SearchActivityTest.logInNew("mailer");
		String id = ParseUser.getCurrentUser().getObjectId();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox notifications = (CheckBox) settings.findViewById(R.id.email_notifications_checkBox);
		CheckBox newsletter = (CheckBox) settings.findViewById(R.id.email_newsletter_checkBox);
		// Both boxes start checked for a new user; one click each turns them off.
		assertTrue(notifications.isChecked() && newsletter.isChecked());

		notifications.performClick();
		newsletter.performClick();
		// Saving is asynchronous, so the test polls the server copy; the notifications box maps to
		// emailNotifications and the newsletter box to isSubscribed.
		waitUntil("both off on the server", () -> {
			ParseUser saved = ParseUser.getQuery().get(id);
			return !saved.getBoolean("emailNotifications") && !saved.getBoolean("isSubscribed");
		});
	}

	@Test
	public void thePushTogglesAreSavedOnTheInstallation() throws Exception {
		SearchActivityTest.logInNew("pushed");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		int[] boxes = {R.id.comments_checkBox, R.id.followers_checkBox, R.id.favorites_checkBox};
		for (int box : boxes) {
			// Each push box starts unchecked and is clicked once to turn it on.
			assertFalse(((CheckBox) settings.findViewById(box)).isChecked());
			settings.findViewById(box).performClick();
		}
		// The next start reads the installation from the device's store, written once the saves end.
		java.io.File store = new java.io.File(RuntimeEnvironment.getApplication().getDir("Parse", 0), "currentInstallation");
		waitUntil("the installation stored", () -> {
			String json = new String(java.nio.file.Files.readAllBytes(store.toPath()), "UTF-8");
			// The objectId shows the installation was saved; only the comments and likes keys are
			// matched in the stored JSON.
			return json.contains("\"objectId\"") && json.contains("\"comments\":true") && json.contains("\"likes\":true");
		});
		// clear() runs before the second screen is built, so that screen's checked boxes have to
		// come from what was stored.
		ParseInstallationUtility.clear();

		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (int box : boxes) {
			// All three boxes come back checked.
			assertTrue(((CheckBox) again.findViewById(box)).isChecked());
		}
	}
}
