/*
 * Tests the profile edit screen against a live Parse server. The first test starts from a user
 * whose country is Spain and fills profession, specialty, country and state through the shared
 * selector helpers. It then saves, reopens the editor to see the saved values, and logs in again
 * to check that the account still reaches the main screen. The second test ends the session on the
 * server before saving a picked photo and checks that the screen leaves its busy state and stays
 * open. The third checks that a camera photo still reaches the editor after the screen is
 * recreated.
 */
package com.dranonex.dranonex;

import static com.dranonex.dranonex.SelectorScreensTest.pick;
import static com.dranonex.dranonex.SelectorScreensTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The profile edit: its pickers fill the form, and the saved profile shows what was picked. */
public class UserEditActivityTest extends AppTestBase {

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void pickersFillTheProfileAndACountryWithStatesAsksForItsState() throws Exception {
		String name = unique("edit");
		signUp(name, true);
		ParseUser user = ParseUser.logIn(name, "pw-" + name);
		// The country is set through the REST API and then fetched, so the editor opens with Spain
		// already on the current user.
		rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("country", pointer("Country", "countryES1")), user.getSessionToken());
		user.fetch();

		UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		EditText state = (EditText) edit.findViewById(R.id.et_state);
		waitUntil("the profile", () -> text(edit, R.id.et_country).equals("Spain"));
		// Spain has no states here, so the state field is disabled and shows N/A. Choosing the
		// United States below enables it and empties it.
		assertFalse(state.isEnabled());
		assertEquals("N/A", state.getText().toString());

		pick(edit, edit.findViewById(R.id.et_profession), "professn02");
		assertEquals("Nurse", text(edit, R.id.et_profession));
		pick(edit, edit.findViewById(R.id.et_specialty), "specialt02");
		assertEquals("Dermatology", text(edit, R.id.et_specialty));
		Activity country = pick(edit, edit.findViewById(R.id.et_country), "countryUS1");
		// Besides the display name, the country picker returns its two-letter code as a result
		// extra.
		assertEquals("US", shadowOf(country).getResultIntent().getStringExtra("alpha2Code"));
		assertEquals("United States", text(edit, R.id.et_country));
		assertTrue(state.isEnabled());
		assertEquals("", state.getText().toString());
		Activity states = pick(edit, state, "stateUSNY1");
		// The state picker lists only the three US states, in this order, so its rows depend on
		// the chosen country.
		assertEquals(Arrays.asList("stateUSCA1", "stateUSNY1", "stateUSTX1"), rows(states));
		assertEquals("New York", state.getText().toString());

		edit.findViewById(R.id.done_button).performClick();
		waitUntil("the saved profile", edit::isFinishing);

		UserEditActivity again = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		waitUntil("the profile as saved", () -> text(again, R.id.et_state).equals("New York"));
		assertEquals("United States", text(again, R.id.et_country));
		assertEquals("Nurse", text(again, R.id.et_profession));
		assertEquals("Dermatology", text(again, R.id.et_specialty));

		// The save sent the unchanged e-mail: it stays verified, and the next login reaches the main screen.
		ParseUser.logOut();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText(name);
		((EditText) login.findViewById(R.id.et_password)).setText("pw-" + name);
		// Clearing the earlier started intents makes nextStarted return the one that the login
		// button starts.
		shadowOf(login).clearNextStartedActivities();
		login.findViewById(R.id.login_button).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void failedPictureUploadEndsTheBusyState() throws Exception {
		String name = unique("editpic");
		signUp(name, true);
		ParseUser user = ParseUser.logIn(name, "pw-" + name);
		rest("PUT", "/users/" + user.getObjectId(), new JSONObject().put("country", pointer("Country", "countryES1")), user.getSessionToken());
		user.fetch();
		UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		waitUntil("the profile", () -> text(edit, R.id.et_country).equals("Spain"));
		edit.findViewById(R.id.profile_photo).performClick();
		PhotoUploadActivityTest.pickPhoto(edit);
		// The session ends elsewhere, so the picture upload is refused.
		rest("POST", "/logout", new JSONObject(), user.getSessionToken());
		// The reset makes sure the wait below sees only a dialog opened by this save.
		ShadowAlertDialog.reset();
		edit.findViewById(R.id.done_button).performClick();
		waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// A hidden progress bar and a screen that is not finishing show that the failed upload
		// ended the busy state without leaving the editor.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.progress_bar).getVisibility());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void cameraPhotoReachesTheEditorAfterTheScreenWasRecreated() throws Exception {
		SearchActivityTest.logInNew("editcam");
		ActivityController<UserEditActivity> controller = Robolectric.buildActivity(UserEditActivity.class).setup();
		// A non-empty username shows the profile has loaded before the photo button is used.
		waitUntil("the profile", () -> !text(controller.get(), R.id.et_username).isEmpty());
		controller.get().findViewById(R.id.profile_photo).performClick();
		UserEditActivity again = PhotoUploadActivityTest.photoAcrossRecreation(controller);
		// After recreation, the photo still leads the new instance to start the edit request with
		// REQUEST_EDIT_IMAGE.
		assertEquals(UserEditActivity.REQUEST_EDIT_IMAGE, shadowOf(again).getNextStartedActivityForResult().requestCode);
	}
}
