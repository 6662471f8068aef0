/*
 * Checks the home screen's navigation drawer for a freshly signed-up, logged-in user. The header
 * row shows the user and opens that user's profile without changing the checked page. Positions 1
 * to 6 each put one list page into the container and set the title. A recreated screen must
 * restore the chosen page only once.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The main screen's drawer: the current user's header and the pages. */
public class MainActivityDrawerTest extends AppTestBase {

	private static MainActivity mainOf(String name) throws Exception {
		signUp(name, true);
		ParseUser.logIn(name, "pw-" + name);
		// Built only after logIn, so the drawer header has a current user to show.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void headerShowsTheUserAndOpensTheProfile() throws Exception {
		String name = unique("drawer");
		MainActivity main = mainOf(name);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Row 0 is the header; its view is built straight from the adapter to read the username it
		// shows.
		TextView username = (TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.username);
		assertEquals("@" + name, username.getText().toString());
		drawer.performItemClick(null, 0, 0);
		Intent next = nextStarted(main);
		assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ParseUser.getCurrentUser().getObjectId(), next.getStringExtra("objectId"));
		// Opening the profile from the header leaves the Home entry, position 1, checked.
		assertEquals(1, drawer.getCheckedItemPosition());
	}

	@Test
	public void eachItemSwapsTheListAndTitle() throws Exception {
		MainActivity main = mainOf(unique("drawerit"));
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Pages, titles and positions are matched by index; for example index 0 pairs position 2
		// with the Favorites page and its title.
		Class<?>[] pages = {PhotoListFavoritesFragment.class, PhotoListWhatsHotFragment.class, PhotoListExploreFragment.class,
				VideoListFragment.class, NotificationsListFragment.class, PhotoListHomeFragment.class};
		int[] titles = {R.string.A68FWNZ31, R.string.ATCP0TJGO, R.string.AKSPEKCFK, R.string.A8POVGIL9, R.string.AXDGFYRI1, R.string.AGQ46ZUS3};
		// Home is visited last so the loop ends back on the Home page, which the control bar check
		// below relies on.
		int[] positions = {2, 3, 4, 5, 6, 1};
		for (int i = 0; i < positions.length; i++) {
			drawer.performItemClick(null, positions[i], positions[i]);
			final Class<?> page = pages[i];
			waitUntil(page.getSimpleName(), () -> page.isInstance(main.getFragmentManager().findFragmentById(R.id.container)));
			assertEquals(main.getString(titles[i]), main.getTitle().toString());
			assertEquals(positions[i], drawer.getCheckedItemPosition());
		}
		// The control bar stays hidden on the Home page after visiting the other pages.
		assertEquals(android.view.View.GONE, main.findViewById(R.id.control_bar).getVisibility());
	}

	@Test
	public void recreatedScreenShowsOnlyTheRestoredPage() throws Exception {
		String name = unique("drawerre");
		signUp(name, true);
		ParseUser.logIn(name, "pw-" + name);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		((ListView) controller.get().findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
		// recreate destroys the screen and rebuilds it from its saved state, as after a
		// configuration change.
		MainActivity main = controller.recreate().get();
		waitUntil("the restored page", () -> main.getFragmentManager().findFragmentById(R.id.container) != null);
		// Exactly one fragment means the restored page was not added a second time next to a new
		// one.
		assertEquals(1, main.getFragmentManager().getFragments().size());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof PhotoListFavoritesFragment);
		assertEquals(2, ((ListView) main.findViewById(R.id.left_drawer)).getCheckedItemPosition());
	}
}
