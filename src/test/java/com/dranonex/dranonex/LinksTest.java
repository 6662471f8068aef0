package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Links: the system resolves them by the manifest and the screen they name opens what they point to. */
public class LinksTest extends AppTestBase {

	@Test
	public void userDetailLinkOpensThatProfileWhichCanBeReported() throws Exception {
		final String target = unique("lnkusr");
		// Verified so the profile can be looked up; its objectId is kept to find the report row
		// later.
		final String targetId = signUp(target, true).getString("objectId");
		String me = unique("lnkme");
		signUp(me, true);
		ParseUser.logIn(me, "pw-" + me);
		final UserDetailActivity profile = open(link("dranonex://user-detail?username=" + target, UserDetailActivity.class));
		// The username view reading @name shows the profile loaded from the link's username
		// parameter.
		waitUntil("the profile", () -> ((TextView) profile.findViewById(R.id.username)).getText().toString().equals("@" + target));

		shadowOf(profile).clickMenuItem(R.id.report_spam);
		// Confirms the report in the confirmation dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Two dialogs shown in all: the confirmation and then the answer to the report.
		waitUntil("the report's answer", () -> ShadowDialog.getShownDialogs().size() == 2);
		assertEquals(profile.getString(R.string.ALXW4YILH), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ParseQuery<ParseObject> reports = ParseQuery.getQuery("Activity");
		reports.whereEqualTo("fromUser", ParseUser.getCurrentUser());
		reports.whereEqualTo("toUser", ParseObject.createWithoutData("_User", targetId));
		reports.whereEqualTo("type", "report");
		// Exactly one Activity row of type report from the logged-in user to the target shows the
		// confirmation saved one report, not none and not two.
		assertEquals(1, reports.count());
	}

	@Test
	public void tagLinkOpensThePhotosOfThatTag() throws Exception {
		String me = unique("lnktag");
		signUp(me, true);
		ParseUser.logIn(me, "pw-" + me);
		// A unique tag means only this test's photo can carry it, so the tag list must hold
		// exactly one item.
		String tag = unique("tag");
		ParseFile image = new ParseFile("photo.jpg", new byte[] {1, 2, 3}, "image/jpeg");
		image.save();
		ParseObject photo = new ParseObject("Photo");
		photo.put("image", image);
		photo.put("caption", "Seen today #" + tag);
		photo.put("specialty", ParseObject.createWithoutData("Specialty", "specialt01"));
		photo.save();
		// %23 is the URL-encoded #, so the screen receives the tag with its hash, as it appears in
		// the caption.
		PhotoListTagActivity list = open(link("dranonex://photo-list-tag?tag=%23" + tag, PhotoListTagActivity.class));
		final ParseQueryAdapter<?> adapter = (ParseQueryAdapter<?>) ((ListFragment) list.getFragmentManager().findFragmentById(R.id.container)).getListAdapter();
		waitUntil("the tag's photos", () -> adapter.getCount() == 1);
		assertEquals(photo.getObjectId(), adapter.getItem(0).getObjectId());
	}

	@Test
	public void openLinkOfPhotoOpensItWhileTheAppShowsElseGoesThroughSplash() throws Exception {
		String me = unique("lnkopen");
		signUp(me, true);
		ParseUser.logIn(me, "pw-" + me);
		// The main screen is still started, but paused, while the link's screen is created.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
		Intent next = routed("dranonex://open?type=photo&objectId=photo00001&user=owner00001");
		// While the app shows, the link goes straight to the photo, with its objectId and user
		// carried over as extras.
		assertEquals(PhotoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("photo00001", next.getStringExtra("objectId"));
		assertEquals("owner00001", next.getStringExtra("user"));

		// Once the main screen is stopped the same link is routed through the splash screen and
		// marked isPush, so the app starts normally before showing the photo.
		main.stop();
		next = routed("dranonex://open?type=photo&objectId=photo00001&user=owner00001");
		assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isPush", false));
		assertEquals("photo00001", next.getStringExtra("objectId"));
	}

	@Test
	public void openLinkWithoutAKnownTypeIsIgnored() throws Exception {
		String me = unique("lnkbad");
		signUp(me, true);
		ParseUser.logIn(me, "pw-" + me);
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		// One link lacks type and one has a type the router does not handle; both must finish the
		// router without starting any screen.
		for (String uri : new String[] {"dranonex://open?objectId=photo00001", "dranonex://open?type=video&objectId=photo00001"}) {
			OpenUriActivity open = Robolectric.buildActivity(OpenUriActivity.class, link(uri, OpenUriActivity.class)).create().get();
			assertTrue(open.isFinishing());
			assertEquals(null, shadowOf(open).getNextStartedActivity());
		}
	}

	/** The screen that a dranonex://open link leads to: OpenUriActivity routes it while being created, then finishes. */
	private static Intent routed(String uri) throws Exception {
		// Only create is run, because the router picks and starts its target during creation and
		// then finishes.
		return nextStarted(Robolectric.buildActivity(OpenUriActivity.class, link(uri, OpenUriActivity.class)).create().get());
	}

	@Test
	public void openLinkOfPhotoGoesToLoginWithTheLinkWhenLoggedOut() throws Exception {
		// logOutFirst has left no user logged in, and a login screen is already up when the link
		// arrives.
		Robolectric.buildActivity(LoginActivity.class).setup();
		Intent next = nextStarted(open(link("dranonex://open?type=photo&objectId=photo00001&user=owner00001", OpenUriActivity.class)));
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The login screen receives the link's type, objectId and user, flagged isPush, so it can
		// carry the link on after logging in.
		assertTrue(next.getBooleanExtra("isPush", false));
		assertEquals("photo", next.getStringExtra("type"));
		assertEquals("photo00001", next.getStringExtra("objectId"));
		assertEquals("owner00001", next.getStringExtra("user"));
	}

	/** The link as the system routes it: resolved by the manifest's filters. */
	private static Intent link(String uri, Class<?> expected) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Resolving with the package manager matches the intent against the manifest's filters,
		// the way the system picks the receiving screen.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertEquals(expected.getName(), info.activityInfo.name);
		// Set explicitly so Robolectric builds that activity class from the same intent.
		return view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}
}
