/*
 * Checks that the specialty, system and region pickers on the Explore page narrow its photo list.
 * Each test signs up and logs in a fresh verified user and posts photos with known pointer fields
 * over REST. It then opens Explore from the home screen's drawer and starts a picker by its
 * button. Picker results are handed back to the home screen by hand through receiveResult. The
 * test then checks the button's label and which of its own photos the list shows.
 */
package com.dranonex.dranonex;

import static com.dranonex.dranonex.SelectorScreensTest.pick;
import static com.dranonex.dranonex.SelectorScreensTest.rows;
import static com.dranonex.dranonex.SelectorScreensTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Explore filters: specialty, system and region pickers narrow the Explore list. */
public class ExploreFilterTest extends AppTestBase {

	/** Logs in a new verified user and posts one photo per field set; returns their objectIds. */
	private static List<String> photosOfNewUser(JSONObject... photos) throws Exception {
		String name = unique("explore");
		// Verified at sign-up so logIn succeeds; the session it yields is used for the REST
		// uploads below.
		signUp(name, true);
		ParseUser.logIn(name, "pw-" + name);
		String session = ParseUser.getCurrentUser().getSessionToken();
		List<String> ids = new ArrayList<>();
		for (JSONObject photo : photos) {
			// The upload's answer describes the stored file; tagging it with __type File turns it
			// into the value a Photo's image field takes. The caller's JSONObjects are changed in
			// place.
			JSONObject file = rest("POST", "/files/photo.jpg", new JSONObject(), session);
			photo.put("image", file.put("__type", "File"));
			ids.add(rest("POST", "/classes/Photo", photo, session).getString("objectId"));
		}
		// With no photos passed, the user is still signed up and logged in, and the list is empty.
		return ids;
	}

	/** Opens the home screen and Explore from its drawer. */
	private static MainActivity openExplore() throws Exception {
		// Drawer position 4 is the Explore page, the same mapping the drawer test checks.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
		waitUntil("Explore", () -> main.getFragmentManager().findFragmentById(R.id.container) instanceof PhotoListExploreFragment);
		return main;
	}

	/** Waits until the Explore list shows the photo and returns the ids it shows. */
	private static List<String> exploreShowing(MainActivity main, String photoId) throws Exception {
		List<String> ids = new ArrayList<>();
		waitUntil("the photo in Explore", () -> {
			// Cleared on every poll, so the returned ids are those of the one poll that found the
			// photo, not an accumulation of earlier polls.
			ids.clear();
			ListAdapter adapter = ((ListFragment) main.getFragmentManager().findFragmentById(R.id.container)).getListAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				// Null adapter items are skipped, so only real photos are collected.
				if (adapter.getItem(i) != null) {
					ids.add(((ParseObject) adapter.getItem(i)).getObjectId());
				}
			}
			return ids.contains(photoId);
		});
		return ids;
	}

	@Test
	public void specialtyWithChildrenFiltersBySubSpecialty() throws Exception {
		List<String> photos = photosOfNewUser(new JSONObject().put("specialty", pointer("Specialty", "specialt31")),
				new JSONObject().put("specialty", pointer("Specialty", "specialt32")));
		MainActivity main = openExplore();
		Button button = (Button) main.findViewById(R.id.specialty_button);
		button.performClick();
		// The picker is started for a result, so the request intent is kept and later paired with
		// the result handed back to the home screen.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		SpecialtyActivity specialties = open(request);
		assertTrue(rows(specialties).contains("kouFmp1kDo"));
		// Tapping a row that has children finishes the specialty picker and starts the child
		// picker in its place.
		tapRow(specialties, "specialt03");
		assertTrue(specialties.isFinishing());
		Intent next = shadowOf(specialties).getNextStartedActivity();
		assertEquals(SubSpecialtyActivity.class.getName(), next.getComponent().getClassName());
		// FORWARD_RESULT makes the child picker's result answer the home screen's original
		// request, which is why the request intent is reused below.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		SubSpecialtyActivity children = open(next);
		assertEquals(Arrays.asList("specialt31", "specialt32"), rows(children));
		tapRow(children, "specialt31");
		// Robolectric does not pass results between activities on its own, so the child's result
		// code and intent are handed to the home screen by hand.
		shadowOf(main).receiveResult(request, shadowOf(children).getResultCode(), shadowOf(children).getResultIntent());
		assertEquals("Gen. surg", button.getText().toString());
		// Photo 0 has the picked child specialty and photo 1 the other child, so only photo 0 may
		// be listed.
		assertFalse(exploreShowing(main, photos.get(0)).contains(photos.get(1)));
	}

	@Test
	public void systemAndRegionFilterTogether() throws Exception {
		// Worked case: photo 0 has (system0002, region0003), photo 1 has (system0002, region0001)
		// and photo 2 has (system0001, region0003). With both filters set, only photo 0 matches;
		// photos 1 and 2 each fail one filter, which shows the filters combine rather than replace
		// each other.
		List<String> photos = photosOfNewUser(
				new JSONObject().put("system", pointer("System", "system0002")).put("region", pointer("Region", "region0003")),
				new JSONObject().put("system", pointer("System", "system0002")).put("region", pointer("Region", "region0001")),
				new JSONObject().put("system", pointer("System", "system0001")).put("region", pointer("Region", "region0003")));
		MainActivity main = openExplore();
		Button system = (Button) main.findViewById(R.id.system_button);
		Button region = (Button) main.findViewById(R.id.region_button);
		assertTrue(rows(pick(main, system, "system0002")).contains("yhZdBYS7sG"));
		pick(main, region, "region0003");
		assertEquals("Resp", system.getText().toString());
		assertEquals("Abd", region.getText().toString());
		List<String> shown = exploreShowing(main, photos.get(0));
		assertFalse(shown.contains(photos.get(1)));
		assertFalse(shown.contains(photos.get(2)));
	}

	@Test
	public void backInAPickerChangesNothing() throws Exception {
		photosOfNewUser();
		MainActivity main = openExplore();
		Fragment explore = main.getFragmentManager().findFragmentById(R.id.container);
		Button region = (Button) main.findViewById(R.id.region_button);
		region.performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		RegionActivity picker = open(request);
		rows(picker);
		picker.onBackPressed();
		// Back leaves the picker with RESULT_CANCELED, and that cancellation is what the home
		// screen receives next.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// A condition that is always true makes waitUntil run the main looper once, so the screen
		// handles the cancellation before the checks below.
		waitUntil("the main screen idle", () -> true);
		// The region button keeps its default label.
		assertEquals(main.getString(R.string.layout_region), region.getText().toString());
		// The same fragment instance proves the Explore list was not replaced or reloaded as a new
		// page.
		assertSame(explore, main.getFragmentManager().findFragmentById(R.id.container));
	}
}
