/*
 * Changes both language settings of a new user. The preferred language goes through the shared
 * pick helper. The translation language is picked by opening TranslationLanguageActivity by hand,
 * since its rows are found by key instead of by objectId. The test then polls the user over REST
 * until both choices are saved.
 */
package com.dranonex.dranonex;

import static com.dranonex.dranonex.SelectorScreensTest.pick;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The language settings: both pickers' choices are shown and saved on the user. */
public class SettingsLanguageTest extends AppTestBase {

	@Test
	public void pickedLanguagesAreShownAndSaved() throws Exception {
		String name = unique("lang");
		signUp(name, true);
		ParseUser user = ParseUser.logIn(name, "pw-" + name);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditText preferred = (EditText) settings.findViewById(R.id.preferred_language);
		EditText translation = (EditText) settings.findViewById(R.id.translation_language);
		// A new user shows English in both fields once they load.
		waitUntil("both languages", () -> preferred.getText().toString().equals("English")
				&& translation.getText().toString().equals("English"));

		pick(settings, preferred, "language02");
		assertEquals("Español", preferred.getText().toString());

		translation.performClick();
		Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
		TranslationLanguageActivity picker = open(request);
		ListView list = (ListView) picker.findViewById(R.id.listView);
		TranslationLanguageAdapter adapter = (TranslationLanguageAdapter) list.getAdapter();
		// Exactly four languages are expected; the loop below assumes pt is among them.
		waitUntil("the languages", () -> adapter.getCount() == 4);
		int position = 0;
		while (!adapter.getItem(position).firstKey().equals("pt")) {
			position++;
		}
		list.performItemClick(null, position, position);
		Intent result = shadowOf(picker).getResultIntent();
		// The result carries the language name under value, while the saved field holds the key
		// pt.
		assertEquals("Português", result.getStringExtra("value"));
		shadowOf(settings).receiveResult(request, shadowOf(picker).getResultCode(), result);
		assertEquals("Português", translation.getText().toString());

		// Saving is asynchronous; the user is read over REST with its own session token.
		waitUntil("both saved", () -> {
			JSONObject saved = rest("GET", "/users/" + user.getObjectId(), null, user.getSessionToken());
			return saved.getJSONObject("preferredLanguage").getString("objectId").equals("language02")
					&& saved.getString("translationLanguage").equals("pt");
		});
	}
}
