/*
 * Robolectric tests, with native graphics, of PhotoUploadActivity. The main flow goes from
 * MainActivity's camera menu item through the source chooser dialog, the permission answer and the
 * library pick to the editor result. It then uses the specialty, system and region pickers and the
 * upload menu item, and checks the saved Photo and three lists. Each started activity is answered
 * with receiveResult, in the order the screen starts them. pickPhoto and photoAcrossRecreation are
 * static and package-visible for other tests. Media is registered as the media provider so the
 * camera path gets an output address.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Posting a photo: from Home's camera item through the library, the editor and the pickers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadActivityTest extends AppTestBase {

	@Test
	public void postedPhotoShowsInHomeUserListAndTag() throws Exception {
		String name = unique("upload");
		signUp(name, true);
		ParseUser.logIn(name, "pw-" + name);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The camera item starts the upload screen for a result with REQUEST_PHOTO_UPLOAD.
		shadowOf(main).clickMenuItem(R.id.photo_camera);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainActivity.REQUEST_PHOTO_UPLOAD, started.requestCode);
		PhotoUploadActivity upload = open(started.intent);
		pickPhoto(upload);

		String tag = unique("#tag");
		((EditText) upload.findViewById(R.id.et_description)).setText("Case of the day " + tag.toUpperCase());
		pick(upload, R.id.et_specialty, SpecialtyActivity.class, "specialt02", "Dermatology");
		pick(upload, R.id.et_system, SystemActivity.class, "system0002", "Respiratory");
		pick(upload, R.id.et_region, RegionActivity.class, "region0001", "Head");
		shadowOf(upload).clickMenuItem(R.id.photo_upload);
		waitUntil("the posting", upload::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		// Hands the upload's result back to MainActivity, which then shows a dialog with this
		// title.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
		assertEquals(main.getString(R.string.AWDLPKUVZ), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// The user is new, so their first photo is the one just posted.
		ParseObject photo = ParseQuery.getQuery("Photo").whereEqualTo("user", ParseUser.getCurrentUser()).getFirst();
		assertEquals("Case of the day " + tag.toUpperCase(), photo.getString("caption"));
		assertEquals("specialt02", photo.getParseObject("specialty").getObjectId());
		assertEquals("system0002", photo.getParseObject("system").getObjectId());
		assertEquals("region0001", photo.getParseObject("region").getObjectId());
		// The image file saved on the server holds data.
		assertTrue(photo.getParseFile("image").getData().length > 0);

		// A new MainActivity's home list must hold the photo.
		showsRow(Robolectric.buildActivity(MainActivity.class).setup().get(), photo.getObjectId());
		showsRow(open(new Intent(main, PhotoListUserActivity.class).putExtra("objectId", ParseUser.getCurrentUser().getObjectId())), photo.getObjectId());
		showsRow(open(new Intent(main, PhotoListTagActivity.class).putExtra("tag", tag)), photo.getObjectId());
	}

	@Test
	public void postingWithoutDescriptionSaysSo() throws Exception {
		String name = unique("upload");
		signUp(name, true);
		ParseUser.logIn(name, "pw-" + name);
		PhotoUploadActivity upload = Robolectric.buildActivity(PhotoUploadActivity.class).setup().get();
		pickPhoto(upload);
		shadowOf(upload).clickMenuItem(R.id.photo_upload);
		// Uploading with an image but no description shows this dialog message and leaves the
		// screen open.
		assertEquals(upload.getString(R.string.AS4RG9MLQ), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(!upload.isFinishing());
	}

	@Test
	public void cameraPhotoReachesTheEditorAfterTheScreenWasRecreated() throws Exception {
		SearchActivityTest.logInNew("upcam");
		ActivityController<PhotoUploadActivity> controller = Robolectric.buildActivity(PhotoUploadActivity.class).setup();
		// After recreation, the camera result leads to the editor request.
		assertEquals(PhotoUploadActivity.REQUEST_EDIT_IMAGE, shadowOf(photoAcrossRecreation(controller)).getNextStartedActivityForResult().requestCode);
		controller.destroy();
	}

	/** Takes a photo with a camera app from the open source chooser while the system recreates the screen; returns the new screen. */
	static <T extends Activity> T photoAcrossRecreation(ActivityController<T> controller) throws Exception {
		// External storage must be mounted for the capture path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Capture";
		// Registers an activity for the image capture intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		waitUntil("the source chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Item 0 of the chooser is the camera; pickPhoto uses item 1, the library.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
		// Answers with two grants.
		controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		IntentForResult capture = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The capture was started by the old instance; its result is delivered to the recreated
		// one.
		T again = controller.recreate().get();
		// Clearing started activities leaves the editor as the next activity started for a result.
		shadowOf(again).clearNextStartedActivities();
		shadowOf(again).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		return again;
	}

	/** The device's media provider, which gives the camera a content address for its output file. */
	public static class Media extends ContentProvider {
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Every call answers with the same content address under EXTRA_STREAM, whatever method
			// is asked.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
		/**
		 * The other provider methods answer empty: no cursor, type or insert address, and 0 rows
		 * changed.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void sourceChooserDoesNotOpenOnAClosedScreen() throws Exception {
		SearchActivityTest.logInNew("upclosed");
		// The screen is set up and destroyed at once.
		Robolectric.buildActivity(PhotoUploadActivity.class).setup().pause().stop().destroy();
		// Waits 1500 ms by the wall clock, then checks that no dialog appeared.
		long end = System.currentTimeMillis() + 1500;
		waitUntil("the chooser's second", () -> System.currentTimeMillis() > end);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Chooses the library in the source chooser, picks a picture there and gives back the editor's answer. */
	static void pickPhoto(Activity upload) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		waitUntil("the source chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Item 1 of the chooser is the library.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		PermissionsRequest asked = shadowOf(upload).getLastRequestedPermission();
		// Grants the one permission asked for.
		upload.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		IntentForResult library = shadowOf(upload).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, library.intent.getAction());
		// The picked picture is a 64x48 PNG in the screen's cache directory.
		File picked = png(new File(upload.getCacheDir(), "picked.png"));
		shadowOf(upload).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		IntentForResult editor = shadowOf(upload).getNextStartedActivityForResult();
		// The editor's intent names its output address; the test writes a PNG there and returns
		// that address as the editor's answer.
		Uri output = editor.intent.getParcelableExtra("extra-output");
		png(new File(output.getPath()));
		shadowOf(upload).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("extra-output-uri", output));
	}

	private static File png(File file) throws Exception {
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** Taps the picker field and gives back the picker's answer. */
	private static void pick(PhotoUploadActivity upload, int field, Class<?> picker, String objectId, String displayName) {
		// Tapping the field starts the given picker for a result; the answer carries the chosen
		// objectId and displayName.
		upload.findViewById(field).performClick();
		IntentForResult started = shadowOf(upload).getNextStartedActivityForResult();
		assertEquals(picker.getName(), started.intent.getComponent().getClassName());
		shadowOf(upload).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra("objectId", objectId).putExtra("displayName", displayName));
	}

	/** Waits until the list of the screen holds the photo. */
	private static void showsRow(Activity screen, String objectId) throws Exception {
		waitUntil("the photo in " + screen.getClass().getSimpleName(), () -> {
			ListAdapter rows = ((ListFragment) screen.getFragmentManager().findFragmentById(R.id.container)).getListAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				// Null rows are skipped.
				if (rows.getItem(i) != null && objectId.equals(((ParseObject) rows.getItem(i)).getObjectId())) {
					return true;
				}
			}
			return false;
		});
	}
}
