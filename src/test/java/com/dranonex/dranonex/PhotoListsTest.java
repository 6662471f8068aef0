/*
 * Tests of the drawer lists and of the tag and user photo lists. All tests share one data set,
 * posted once through static fields: postRowsOnce returns early once viewer is set, and viewer is
 * assigned last, so a setup that fails runs again before the next test. browse opens a
 * MainActivity drawer entry as the viewer and calls pagesAgain to check paging before and after a
 * pull to refresh. It then draws every row and taps row 0. pagesAgain stores the list view in the
 * static list that browse and home use afterwards.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import java.net.URLEncoder;

/**
 * The lists of the drawer show the server's rows, load the next page at the end, again after a
 * reload, and open the detail screen on a tap. Rows: 21 photos by a poster without a full name,
 * liked by the viewer, and 21 comments of the poster on the viewer's photo, who has a picture.
 */
public class PhotoListsTest extends AppTestBase {

	private static String viewer;
	private static String poster;
	private static String lastPhoto;
	private static String viewerPhoto;
	private static String posterId;
	private static ListView list;

	@Before
	public void postRowsOnce() throws Exception {
		// Non-null only after every row below was posted; it is set at the very end.
		if (viewer != null) {
			return;
		}
		String v = unique("viewer");
		poster = unique("poster");
		JSONObject viewerUser = signUp(v, true);
		String viewerSession = viewerUser.getString("sessionToken");
		JSONObject posterUser = signUp(poster, true);
		String posterSession = posterUser.getString("sessionToken");
		viewerPhoto = photo(viewerSession);
		posterId = posterUser.getString("objectId");
		// A Parse Delete operation removes the poster's fullName.
		rest("PUT", "/users/" + posterId, new JSONObject().put("fullName", new JSONObject().put("__op", "Delete")), posterSession);
		ParseUser.logIn(v, "pw-" + v);
		// Gives the viewer a picture while the viewer is the current user.
		UserListsTest.givePicture();
		// Posts 21 photos, likes and comments. The first page shows 20 rows and a null row at
		// index 20, so the 21st row has to arrive with the next page.
		for (int i = 0; i < 21; i++) {
			lastPhoto = photo(posterSession);
			rest("POST", "/classes/Activity", new JSONObject().put("type", "like").put("photo", pointer("Photo", lastPhoto))
					.put("fromUser", pointer("_User", viewerUser.getString("objectId")))
					.put("toUser", pointer("_User", posterUser.getString("objectId"))), viewerSession);
			rest("POST", "/classes/Activity", new JSONObject().put("type", "comment").put("content", "seen " + i)
					.put("photo", pointer("Photo", viewerPhoto)).put("fromUser", pointer("_User", posterUser.getString("objectId")))
					.put("toUser", pointer("_User", viewerUser.getString("objectId"))), posterSession);
		}
		// URL-encoded where clause that counts active videos.
		String active = URLEncoder.encode("{\"isActive\":true}", "UTF-8");
		// Counts active videos with limit 0 and posts more until 21 exist. For example, with 5
		// present it posts cases 5 to 20.
		for (int n = rest("GET", "/classes/Video?count=1&limit=0&where=" + active, null, null).getInt("count"); n < 21; n++) {
			rest("POST", "/classes/Video", new JSONObject().put("user", pointer("_User", posterUser.getString("objectId")))
					.put("isActive", true).put("isAd", false).put("case", n).put("title", "Case " + n), posterSession);
		}
		viewer = v;
	}

	@Test
	public void home() throws Exception {
		// Row 0 is by the poster, and its tap opens the photo posted last.
		Intent detail = browse(1, PhotoListHomeFragment.class, "@" + poster);
		assertEquals(PhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(lastPhoto, detail.getStringExtra("objectId"));
		UserListsTest.recycles(list, UserListsTest.waitForRow(list, p -> p.getObjectId().equals(viewerPhoto)), 0);
	}

	/** The photos of a tag and of a user page again after an OK from the detail screen reloads them. */
	@Test
	public void tagAndUserPhotosPageAgainAfterAReload() throws Exception {
		ParseUser.logIn(viewer, "pw-" + viewer);
		// The tag list uses "#rounds", which every caption posted by photo(session) contains.
		Intent[] screens = {new Intent(RuntimeEnvironment.getApplication(), PhotoListTagActivity.class).putExtra("tag", "#rounds"),
				new Intent(RuntimeEnvironment.getApplication(), PhotoListUserActivity.class).putExtra("objectId", posterId)};
		for (Intent screen : screens) {
			ListFragment fragment = (ListFragment) ((Activity) open(screen)).getFragmentManager().findFragmentById(R.id.container);
			// The reload is an OK result from the detail request, passed with the tag fragment's
			// request code for both screens.
			pagesAgain(fragment, () -> fragment.onActivityResult(PhotoListTagFragment.REQUEST_PHOTO_DETAIL, Activity.RESULT_OK, null));
		}
	}

	@Test
	public void favorites() throws Exception {
		Intent detail = browse(2, PhotoListFavoritesFragment.class, "@" + poster);
		assertEquals(lastPhoto, detail.getStringExtra("objectId"));
	}

	@Test
	public void whatsHot() throws Exception {
		// Row 0 is not checked for a user here.
		Intent detail = browse(3, PhotoListWhatsHotFragment.class, null);
		assertEquals(PhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
	}

	@Test
	public void explore() throws Exception {
		Intent detail = browse(4, PhotoListExploreFragment.class, "@" + poster);
		assertEquals(lastPhoto, detail.getStringExtra("objectId"));
	}

	@Test
	public void videos() throws Exception {
		Intent detail = browse(5, VideoListFragment.class, null);
		assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("video00103", detail.getStringExtra("objectId"));
	}

	@Test
	public void notifications() throws Exception {
		Intent detail = browse(6, NotificationsListFragment.class, "@" + poster);
		assertEquals(PhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The notifications are the poster's comments on the viewer's photo, so row 0 opens that
		// photo.
		assertEquals(viewerPhoto, detail.getStringExtra("objectId"));
	}

	/**
	 * Opens the drawer item as the viewer, checks the user shown in the first row, draws every row,
	 * loads the next page at the end, again after a pull to refresh, and taps the first row; returns
	 * the screen it starts.
	 */
	private static Intent browse(int item, Class<? extends Fragment> page, String firstRowUser) throws Exception {
		ParseUser.logIn(viewer, "pw-" + viewer);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, item, item);
		waitUntil("the first page", () -> page.isInstance(main.getFragmentManager().findFragmentById(R.id.container)));
		ListFragment fragment = (ListFragment) main.getFragmentManager().findFragmentById(R.id.container);
		// Reads SwipeRefreshLayout's private listener field by reflection, so the refresh runs as
		// a pull would start it.
		Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
		refresh.setAccessible(true);
		SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) refresh.get(main.findViewById(R.id.swipe_refresh));
		pagesAgain(fragment, pull::onRefresh);
		ListAdapter rows = fragment.getListAdapter();
		if (firstRowUser != null) {
			// Row 0 is drawn with no recycled view and must show the expected username.
			assertEquals(firstRowUser, ((TextView) rows.getView(0, null, list).findViewById(R.id.username)).getText().toString());
		}
		View row = null;
		// Each row after the first reuses the previous row as its convert view.
		for (int i = 0; i < rows.getCount(); i++) {
			row = rows.getView(i, row, list);
		}
		// Taps row 0 and returns the intent that MainActivity started.
		list.performItemClick(null, 0, 0);
		return nextStarted(main);
	}

	/** Waits for the first page, loads the next one at the end, reloads, and loads it again at the same end. */
	private static void pagesAgain(ListFragment fragment, Runnable reload) throws Exception {
		list = fragment.getListView();
		ListAdapter rows = fragment.getListAdapter();
		// Pass 0 checks the first load; pass 1 reloads first and checks that paging still works.
		for (int load = 0; load < 2; load++) {
			if (load > 0) {
				reload.run();
			}
			// A first page is 21 rows with a null at index 20.
			waitUntil("the first page", () -> rows.getCount() == 21 && rows.getItem(20) == null);
			// The list is sized to 480x800 and laid out, so the selection moves it to the end.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.setSelection(rows.getCount() - 1);
			list.layout(0, 0, 480, 800);
			// Reports an idle scroll state through the list's own scroll listener, as the end of a
			// user's scroll would.
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// The next page has loaded once index 20 holds a real row.
			waitUntil("the next page", () -> rows.getCount() > 20 && rows.getItem(20) != null);
		}
	}

	private static String photo(String session) throws Exception {
		return PhotoDetailActivityTest.photo(session, "Seen today #rounds");
	}
}
