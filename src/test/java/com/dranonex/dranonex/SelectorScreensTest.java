/*
 * Exercises the list picker screens. Each picker is opened from the real intent its caller starts,
 * a row is tapped by objectId, and the picker's own result is fed back to the caller. rows, tapRow
 * and pick build on each other, and SettingsLanguageTest reuses pick. One test runs the three
 * pickers of PhotoUploadActivity; the other reloads StateActivity's query adapter and checks that
 * it ends up empty.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The picker screens: their rows, and their results as the photo upload reads them. */
public class SelectorScreensTest extends AppTestBase {

	/** Waits for the picker's rows and returns their objectIds. */
	static List<String> rows(Activity picker) throws Exception {
		ListView list = (ListView) picker.findViewById(R.id.listView);
		// Waits only for a non-empty list; every item is cast to ParseObject.
		waitUntil("the picker's rows", () -> list.getAdapter().getCount() > 0);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((ParseObject) list.getAdapter().getItem(i)).getObjectId());
		}
		return ids;
	}

	/** Taps the row with that objectId. */
	static void tapRow(Activity picker, String objectId) throws Exception {
		// indexOf gives -1 when the id is missing, which the assertion reports along with the id.
		int position = rows(picker).indexOf(objectId);
		assertTrue(objectId + " is listed", position >= 0);
		((ListView) picker.findViewById(R.id.listView)).performItemClick(null, position, position);
	}

	/** Taps the view, picks the row in the picker it opens and gives the picker's answer back; returns the picker. */
	static Activity pick(Activity caller, View view, String objectId) throws Exception {
		view.performClick();
		// The started intent is kept so that receiveResult can match the request, and the same
		// intent opens the picker.
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		Activity picker = open(request);
		tapRow(picker, objectId);
		// A tap must finish the picker, or no result was set.
		assertTrue(picker.isFinishing());
		shadowOf(caller).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The picker is returned so the caller can still read its rows and result code after it
		// finished.
		return picker;
	}

	@Test
	public void uploadPickersFillTheFieldsWithoutTheAllRows() throws Exception {
		String name = unique("upick");
		signUp(name, true);
		ParseUser.logIn(name, "pw-" + name);
		PhotoUploadActivity upload = Robolectric.buildActivity(PhotoUploadActivity.class).setup().get();
		EditText specialty = (EditText) upload.findViewById(R.id.et_specialty);
		// The upload form fills specialty from the logged-in user before any pick.
		waitUntil("the user's specialty", () -> specialty.getText().toString().equals("Cardiology"));
		// Each case holds an id that must not be listed, the id to tap, and the text the field
		// must then show; for example the specialty picker taps specialt02 and the field must read
		// Dermatology.
		String[][] cases = {{"kouFmp1kDo", "specialt02", "Dermatology"}, {"yhZdBYS7sG", "system0002", "Respiratory"},
				{"dooODmvDMP", "region0003", "Abdomen"}};
		// Entry i of fields pairs with case i.
		int[] fields = {R.id.et_specialty, R.id.et_system, R.id.et_region};
		for (int i = 0; i < fields.length; i++) {
			EditText field = (EditText) upload.findViewById(fields[i]);
			Activity picker = pick(upload, field, cases[i][1]);
			// Checked after the tap; the finished picker's list is still readable.
			assertFalse(rows(picker).contains(cases[i][0]));
			assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
			assertEquals(cases[i][2], field.getText().toString());
		}
	}

	@Test
	public void stateListsNoStatesOfAnotherCountry() throws Exception {
		StateActivity spain = open(new Intent(RuntimeEnvironment.getApplication(), StateActivity.class).putExtra("objectId", "countryES1"));
		ListView list = (ListView) spain.findViewById(R.id.listView);
		// A one-element array so that the anonymous listener can set it.
		boolean[] answered = {false};
		ParseQueryAdapter<ParseObject> adapter = (ParseQueryAdapter<ParseObject>) list.getAdapter();
		// The first load may be over already: load again, listening.
		adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {
			public void onLoading() {
			}

			public void onLoaded(List<ParseObject> objects, Exception e) {
				// The or-assignment keeps the flag true once any load has succeeded; a failed load
				// leaves it as it was.
				answered[0] |= e == null;
			}
		});
		adapter.loadObjects();
		waitUntil("the server's answer", () -> answered[0]);
		// No state rows come back for this country.
		assertEquals(0, list.getAdapter().getCount());
	}
}
