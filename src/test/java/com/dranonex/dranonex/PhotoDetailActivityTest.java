/*
 * Robolectric tests that drive PhotoDetailActivity against the Parse server at SERVER. Before each
 * test, postPhoto signs up an owner and a viewer and posts one captioned photo by the owner
 * through REST. openAs then logs in as one of the two and opens the screen with the photo id and
 * the owner id as extras. Each test taps views or menu items and polls the UI with waitUntil. It
 * then reads the server's Photo and Activity rows with ParseQuery, or opens MainActivity drawer
 * lists through drawerList. photo() is static and package-visible, so PhotoListsTest posts its
 * photos the same way.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The photo detail screen: likes, likers, comments, translation, delete and report. */
public class PhotoDetailActivityTest extends AppTestBase {

	/**
	 * Usernames of the two accounts; every login here uses "pw-" followed by the username as the
	 * password.
	 */
	private String owner;
	private String ownerId;
	private String viewer;
	/**
	 * Read by openAs and photo(); postPhoto sets it before each test, and translateCaptionAndBack
	 * replaces it with a newer photo.
	 */
	private String photoId;

	@Before
	public void postPhoto() throws Exception {
		owner = unique("owner");
		// The signUp answer carries the new user's objectId and sessionToken; the token lets the
		// photo be posted as the owner.
		JSONObject ownerUser = signUp(owner, true);
		ownerId = ownerUser.getString("objectId");
		viewer = unique("viewer");
		signUp(viewer, true);
		photoId = photo(ownerUser.getString("sessionToken"), "Fracture line #xray");
	}

	@Test
	public void likeShowsInFavoritesAndLikersThenUnlike() throws Exception {
		PhotoDetailActivity detail = openAs(viewer);
		TextView likes = detail.findViewById(R.id.total_favorites);
		// The count label is the number, a space, then this string, so a photo with no likes reads
		// "0" followed by this suffix.
		String favorites = " " + detail.getString(R.string.A68FWNZ31);
		waitUntil("the likes", () -> likes.getText().toString().equals("0" + favorites));
		// The photo once more, one task at a time: as it shows, the lookup of the viewer's like has
		// not answered, and till then the heart takes no tap.
		View again = new PhotoDetailAdapter(detail, detail.getFragmentManager().findFragmentById(R.id.container).getArguments()).getView();
		// Runs queued main-looper tasks one at a time until the second view's count label is
		// filled. Running one task, rather than idling the looper, lets the check below see the
		// heart before the like lookup answers.
		while (((TextView) again.findViewById(R.id.total_favorites)).getText().length() == 0) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		// Right after the count shows, the heart is not yet clickable.
		assertFalse(again.findViewById(R.id.favorite_photo).isClickable());
		waitUntil("the like lookup", again.findViewById(R.id.favorite_photo)::isClickable);
		detail.findViewById(R.id.favorite_photo).performClick();
		// isBusy must also be false, so the like save has ended before the server counter is read.
		waitUntil("the like", () -> likes.getText().toString().equals("1" + favorites) && !detail.isBusy);
		assertEquals(1, photo().getInt("totalLikes"));
		// Drawer entry 2 opens the Favorites list, which must hold exactly the one liked photo for
		// the viewer.
		drawerList(2, PhotoListFavoritesFragment.class, 1);

		// Tapping the like count starts the likers list as a new screen.
		likes.performClick();
		Intent likers = nextStarted(detail);
		assertEquals(UserListFavoritesActivity.class.getName(), likers.getComponent().getClassName());
		Activity likersList = open(likers);
		waitUntil("the liker", () -> listOf(likersList).getAdapter().getCount() == 1);
		// The only liker row shows the viewer's username prefixed with "@".
		assertEquals("@" + viewer, ((TextView) listOf(likersList).getAdapter().getView(0, null, listOf(likersList)).findViewById(R.id.username)).getText().toString());

		// A second tap on the same heart removes the like, so both the label and the server
		// counter go back to 0.
		detail.findViewById(R.id.favorite_photo).performClick();
		waitUntil("the unlike", () -> likes.getText().toString().equals("0" + favorites) && !detail.isBusy);
		assertEquals(0, photo().getInt("totalLikes"));
		drawerList(2, PhotoListFavoritesFragment.class, 0);
	}

	@Test
	public void commentShowsAndOpensCommenterProfile() throws Exception {
		// The owner comments on their own photo through REST with the owner's session, before the
		// screen opens.
		rest("POST", "/classes/Activity", new JSONObject().put("type", "comment").put("content", "Look at the margins")
				.put("photo", pointer("Photo", photoId)).put("fromUser", pointer("_User", ownerId)).put("toUser", pointer("_User", ownerId)),
				ParseUser.logIn(owner, "pw-" + owner).getSessionToken());
		PhotoDetailActivity detail = openAs(viewer);
		ListView list = listOf(detail);
		TextView count = detail.findViewById(R.id.total_comments);
		// The list holds two rows besides the comments: one comment gives 3 rows, two give 4,
		// three give 5.
		waitUntil("the first comment", () -> list.getAdapter().getCount() == 3 && count.getText().toString().equals("1"));
		((EditText) detail.findViewById(R.id.add_comment)).setText("  Agreed  ");
		detail.findViewById(R.id.add_comment_button).performClick();
		waitUntil("the new comment", () -> list.getAdapter().getCount() == 4 && !detail.isBusy);
		assertEquals("2", count.getText().toString());
		// Item 1 is the older comment and item 2 the new one, so comments are listed oldest first
		// after the leading row.
		assertEquals("Agreed", ((ParseObject) list.getAdapter().getItem(2)).getString("content"));
		assertEquals(2, photo().getInt("totalComments"));

		// The screen turns while a comment is saved: the new screen shows it, and the old one's save ends quietly.
		ActivityController<PhotoDetailActivity> turned = Robolectric.buildActivity(PhotoDetailActivity.class, detail.getIntent()).setup();
		ListView turnedList = listOf(turned.get());
		waitUntil("the comments", () -> turnedList.getAdapter().getCount() == 4);
		((EditText) turned.get().findViewById(R.id.add_comment)).setText("Healing well");
		turned.get().findViewById(R.id.add_comment_button).performClick();
		// The screen is recreated right after the tap, before the save has answered.
		turned.recreate();
		// Polls the server counter; the third comment must be saved even though its screen was
		// replaced.
		waitUntil("the comment saved", () -> photo().getInt("totalComments") == 3);
		waitUntil("the comment shown", () -> listOf(turned.get()).getAdapter().getCount() == 5);

		// Row 1 is the owner's comment, so its tap must start the owner's profile.
		list.performItemClick(null, 1, 0);
		// The intent is read from the first detail screen, the one whose list was tapped.
		Intent profile = nextStarted(detail);
		assertEquals(UserDetailActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ownerId, profile.getStringExtra("objectId"));
	}

	@Test
	public void translateCaptionAndBack() throws Exception {
		String text = "The patient has a fever and a broken arm";
		// A new photo with an English caption; assigning photoId makes openAs open this one.
		photoId = photo(ParseUser.logIn(owner, "pw-" + owner).getSessionToken(), text);
		// The viewer's translationLanguage is saved to the server before the screen opens.
		ParseUser.logIn(viewer, "pw-" + viewer).put("translationLanguage", "es");
		ParseUser.getCurrentUser().save();
		PhotoDetailActivity detail = openAs(viewer);
		TextView caption = detail.findViewById(R.id.caption);
		TextView translate = detail.findViewById(R.id.translate_button);
		// The translate button is only tapped once the caption is shown and the button is enabled.
		waitUntil("the caption", () -> caption.getText().toString().equals(text) && translate.isEnabled());
		translate.performClick();
		waitUntil("the translation", () -> caption.getText().toString().equals("El paciente tiene una fiebre y un brazo roto"));
		// After translating, the button label switches to the other string.
		assertEquals(detail.getString(R.string.A7PR2UU35), translate.getText().toString());
		translate.performClick();
		// The second tap restores the original caption at once, with no wait.
		assertEquals(text, caption.getText().toString());
		assertEquals(detail.getString(R.string.A3ZH75EJB), translate.getText().toString());
	}

	@Test
	public void ownerDeletesPhotoAndItsLikesAndCommentsGoWithIt() throws Exception {
		// A second photo by the owner that must survive the deletion.
		String kept = photo(ParseUser.logIn(owner, "pw-" + owner).getSessionToken(), "Second film");
		ParseUser fan = ParseUser.logIn(viewer, "pw-" + viewer);
		// Each row is a type and a photo id: a like and a comment on the photo to delete, and a
		// like on the kept one, all from the viewer to the owner.
		for (String[] row : new String[][] {{"like", photoId}, {"comment", photoId}, {"like", kept}}) {
			rest("POST", "/classes/Activity", new JSONObject().put("type", row[0]).put("content", "Seen")
					.put("photo", pointer("Photo", row[1])).put("fromUser", pointer("_User", fan.getObjectId()))
					.put("toUser", pointer("_User", ownerId)), fan.getSessionToken());
		}
		PhotoDetailActivity detail = openAs(owner);
		// The owner's menu offers delete and hides report.
		assertTrue(menuOf(detail).findItem(R.id.delete_photo).isVisible());
		assertFalse(menuOf(detail).findItem(R.id.report_photo).isVisible());
		shadowOf(detail).clickMenuItem(R.id.delete_photo);
		// Confirms the deletion in the dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the deletion", detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// The deleted photo is gone from the server.
		assertEquals(0, ParseQuery.getQuery("Photo").whereEqualTo("objectId", photoId).count());

		// The owner's Notifications and the liker's Favorites show only the photo that is left.
		showsOnly(kept, drawerList(6, NotificationsListFragment.class, 1));
		// Switches the current user so the Favorites list is the viewer's.
		ParseUser.logIn(viewer, "pw-" + viewer);
		showsOnly(kept, drawerList(2, PhotoListFavoritesFragment.class, 1));
	}

	private static void showsOnly(String photoId, ListView list) {
		// Checks that the first row's photo pointer is the kept photo.
		assertEquals(photoId, ((ParseObject) list.getAdapter().getItem(0)).getParseObject("photo").getObjectId());
		// Drawing the row makes the test fail if the row cannot be rendered.
		list.getAdapter().getView(0, null, list);
	}

	@Test
	public void reportOnceThenWarning() throws Exception {
		PhotoDetailActivity detail = openAs(viewer);
		// A viewer's menu hides the delete item.
		assertFalse(menuOf(detail).findItem(R.id.delete_photo).isVisible());
		report(detail);
		// The first report shows a dialog with this title.
		waitUntil("the report", () -> detail.getString(R.string.AF7YNENRY).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		report(detail);
		// A second report shows a different title, and only one report row exists on the server.
		waitUntil("the warning", () -> detail.getString(R.string.AIEPFMS92).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals(1, ParseQuery.getQuery("Activity").whereEqualTo("type", "report")
				.whereEqualTo("photo", ParseObject.createWithoutData("Photo", photoId)).count());
	}

	private static void report(PhotoDetailActivity detail) {
		shadowOf(detail).clickMenuItem(R.id.report_photo);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Opens the photo's detail screen as that user, as the lists open it. */
	private static Menu menuOf(PhotoDetailActivity detail) {
		// A fresh RoboMenu is filled by the screen on each call, so item visibility reflects the
		// screen's state at that moment.
		Menu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		return menu;
	}

	private PhotoDetailActivity openAs(String name) throws Exception {
		// Logging in makes this user Parse's current user before the screen opens.
		ParseUser.logIn(name, "pw-" + name);
		return open(new Intent(RuntimeEnvironment.getApplication(), PhotoDetailActivity.class)
				.putExtra("objectId", photoId).putExtra("user", ownerId));
	}

	private ParseObject photo() throws Exception {
		// Fetches the photo from the server, so the counters are the saved values.
		return ParseQuery.getQuery("Photo").get(photoId);
	}

	private static ListView listOf(Activity screen) {
		// Each of these screens holds a ListFragment in R.id.container.
		return ((ListFragment) screen.getFragmentManager().findFragmentById(R.id.container)).getListView();
	}

	/** Opens that drawer entry on the current user's main screen and waits until its list holds that many rows. */
	private static ListView drawerList(int position, Class<?> fragment, int expected) throws Exception {
		// A new MainActivity for the current user on each call.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		waitUntil(fragment.getSimpleName(), () -> fragment.isInstance(main.getFragmentManager().findFragmentById(R.id.container))
				&& listOf(main).getAdapter().getCount() == expected);
		return listOf(main);
	}

	/** A photo of the user of that session, with an image uploaded as the app uploads it. */
	static String photo(String session, String caption) throws Exception {
		// Uploads an 8x8 PNG to the Parse files endpoint with the app id, client key and the given
		// session token.
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/files/photo.png").openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("X-Parse-Application-Id", "dranonex");
		c.setRequestProperty("X-Parse-Client-Key", "dranonex-client-key");
		c.setRequestProperty("X-Parse-Session-Token", session);
		c.setRequestProperty("Content-Type", "image/png");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		}
		JSONObject file = new JSONObject(read(c.getInputStream()));
		// The upload answer's name and url are wrapped as a Parse File value for the Photo row.
		JSONObject image = new JSONObject().put("__type", "File").put("name", file.getString("name")).put("url", file.getString("url"));
		// Each photo gets a fixed specialty pointer; the returned objectId is the new photo's id.
		return rest("POST", "/classes/Photo", new JSONObject().put("image", image).put("caption", caption)
				.put("specialty", pointer("Specialty", "specialt01")), session).getString("objectId");
	}
}
