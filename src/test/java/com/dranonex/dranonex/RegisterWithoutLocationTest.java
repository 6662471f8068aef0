/*
 * Covers sign-up when RegisterActivity shows its own country row. Submitting without a country
 * shows an error dialog. The real CountryActivity is then opened, a row is tapped, and its result
 * is carried back before the second submit succeeds. The saved user is checked by logging in with
 * the same credentials. Profession and specialty get prepared intents, without checking which
 * picker opened.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-up on a device without location services (no Google Play services here): the country is asked for. */
public class RegisterWithoutLocationTest extends AppTestBase {

	@Test
	public void countryPickerIsShownAndRequired() throws Exception {
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		final View countryField = register.findViewById(R.id.ll_country);
		// The country row becomes visible some time after setup, so the test waits for it before
		// filling the form.
		waitUntil("the country field", () -> countryField.getVisibility() == View.VISIBLE);
		String name = unique("regloc");
		((EditText) register.findViewById(R.id.et_username)).setText(name);
		((EditText) register.findViewById(R.id.et_password)).setText("pw-" + name);
		((EditText) register.findViewById(R.id.et_email)).setText(name + "@example.com");
		pick(register, R.id.et_profession, new Intent().putExtra("displayName", "Physician").putExtra("objectId", "professn01"));
		pick(register, R.id.et_specialty, new Intent().putExtra("displayName", "Cardiology").putExtra("objectId", "specialt01"));

		register.findViewById(R.id.done_button).performClick();
		// Everything but the country is filled, so the expected message is the one for the missing
		// country.
		assertEquals(register.getString(R.string.A56PCTQL3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(register.isFinishing());

		register.findViewById(R.id.et_country).performClick();
		Intent countryIntent = nextStarted(register);
		final CountryActivity countries = open(countryIntent);
		final ListView list = (ListView) countries.findViewById(R.id.listView);
		// Rows come from the server; position returns -1 until a row whose displayNameShort is
		// Spain has loaded.
		waitUntil("the countries", () -> position(list, "Spain") >= 0);
		list.performItemClick(null, position(list, "Spain"), 0);
		// Forwards whatever result code and intent CountryActivity set on the tap, so the field
		// text comes from the real picker.
		shadowOf(register).receiveResult(countryIntent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
		assertEquals("Spain", ((EditText) register.findViewById(R.id.et_country)).getText().toString());

		register.findViewById(R.id.done_button).performClick();
		waitUntil("the sign-up", () -> register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		ParseUser user = ParseUser.logIn(name, "pw-" + name);
		// The country is checked on the account as stored, after a fresh login.
		assertEquals("countryES1", user.getParseObject("country").getObjectId());
	}

	/** Taps a picker field and answers for the picker screen it opens. */
	private static void pick(RegisterActivity register, int field, Intent answer) throws Exception {
		register.findViewById(field).performClick();
		shadowOf(register).receiveResult(nextStarted(register), Activity.RESULT_OK, answer);
	}

	/**
	 * Scans the adapter in order, comparing each row's displayNameShort; a row without one never
	 * matches because equals is called on the given name. Every item must be a ParseObject.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((ParseObject) list.getAdapter().getItem(i)).getString("displayNameShort"))) {
				return i;
			}
		}
		return -1;
	}
}
