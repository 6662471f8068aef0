/*
 * Tests of push handling. push() sends the Parse push broadcast to the app's own package, with the
 * payload JSON under "com.parse.Data". It then idles the main looper so the receiver runs.
 * notifications() asserts the number of posted notifications and returns them, and each test
 * inspects the intent saved in a notification's content PendingIntent. Two tests first build a
 * LoginActivity; the follow test only logs in before the push.
 */
package com.dranonex.dranonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Pushes: the system hands the Parse push broadcast to the Receiver, whose notification opens the right screen. */
public class ReceiverTest extends AppTestBase {

	@Test
	public void likePushesInForegroundOpenTheirOwnPhotos() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup();
		// Two like pushes for different photos and owners; each notification must keep its own
		// target.
		push(activityPush("like", "photoAAAA1").put("user", "ownerAAAA1"));
		push(activityPush("like", "photoBBBB2").put("user", "ownerBBBB2"));
		List<Notification> all = notifications(2);
		Set<String> opened = new HashSet<>();
		for (Notification n : all) {
			// The notification text equals the loc_key string given in activityPush.
			assertEquals("AGQ46ZUS3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(PhotoDetailActivity.class.getName(), tap.getComponent().getClassName());
			// The set comparison ignores the order in which notifications are returned.
			opened.add(tap.getStringExtra("objectId") + "/" + tap.getStringExtra("user"));
		}
		assertEquals(new HashSet<>(java.util.Arrays.asList("photoAAAA1/ownerAAAA1", "photoBBBB2/ownerBBBB2")), opened);
	}

	@Test
	public void followPushInBackgroundOpensThatProfileAfterLogin() throws Exception {
		String me = unique("rcvme");
		signUp(me, true);
		String follower = unique("rcvfol");
		String followerId = signUp(follower, true).getString("objectId");
		com.parse.ParseUser.logIn(me, "pw-" + me);
		push(activityPush("follow", followerId));
		// The follow push's objectId is the follower's user id.
		Intent tap = shadowOf(notifications(1).get(0).contentIntent).getSavedIntent();
		assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
		// The tap goes to the splash screen, marked as a push, with the push type.
		assertTrue(tap.getBooleanExtra("isPush", false));
		assertEquals("follow", tap.getStringExtra("type"));
		SplashScreenActivity splash = open(tap);
		// The splash screen starts MainActivity, which in turn starts the follower's profile.
		Intent main = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity home = open(main);
		Intent profile = nextStarted(home);
		assertEquals(UserDetailActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(followerId, profile.getStringExtra("objectId"));
	}

	@Test
	public void plainTextPushInForegroundOpensHome() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup();
		// A push whose alert is plain text, with no type.
		push(new JSONObject().put("alert", "Hello from the team"));
		Notification n = notifications(1).get(0);
		assertEquals("Hello from the team", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private static JSONObject activityPush(String type, String objectId) throws Exception {
		// The alert is an object with a loc_key and loc_args; type and objectId sit at the top
		// level of the payload.
		JSONObject alert = new JSONObject().put("loc_key", "AGQ46ZUS3").put("loc_args", new JSONArray().put("someone"));
		return new JSONObject().put("alert", alert).put("type", type).put("objectId", objectId);
	}

	/** The system's part: the Parse push broadcast with its payload, delivered to the receiver. */
	private static void push(JSONObject data) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", data.toString()));
		// Idling the main looper delivers the broadcast before the notifications are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static List<Notification> notifications(int count) throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Fails unless exactly this many notifications are posted.
		assertEquals(count, all.size());
		return all;
	}
}
