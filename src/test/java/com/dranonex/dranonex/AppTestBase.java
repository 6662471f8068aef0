package com.dranonex.dranonex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Base of the tests: the app runs under Robolectric against the server stand-in that
 * stubs/server/start.sh starts (its settings are the app's own resources).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String SERVER = "http://127.0.0.1:1337/parse";
	static final File OUTBOX = new File("stubs/server/outbox");

	@Before
	public void logOutFirst() {
		ParseUser.logOut();
	}

	/**
	 * Each test is a fresh install: Robolectric gives it new app folders, so the Parse SDK, which
	 * keeps its first setup for the whole process, is set up again by the next test's Application.
	 */
	@After
	public void forgetParse() throws Exception {
		// The offline command queue is not used by the app, and its teardown fails under Robolectric.
		java.lang.reflect.Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
		queue.setAccessible(true);
		queue.set(null, null);
		java.lang.reflect.Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Boolean done;
			try {
				done = condition.call();
			} catch (Exception e) {
				done = false;
			}
			if (Boolean.TRUE.equals(done)) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits for the screen that the activity starts next and returns its intent. */
	static Intent nextStarted(final Activity activity) throws Exception {
		waitUntil("a started screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens the screen that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		T activity = controller.setup().get();
		// Lets the screen finish what it posted while opening, such as its options menu.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Calls the server's REST API as the app's client would, optionally with a session. */
	static JSONObject rest(String method, String path, JSONObject body, String session) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", "dranonex");
		c.setRequestProperty("X-Parse-Client-Key", "dranonex-client-key");
		if (session != null) {
			c.setRequestProperty("X-Parse-Session-Token", session);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
		}
		String text = read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
		return new JSONObject(text);
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	static JSONObject pointer(String className, String objectId) throws Exception {
		return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
	}

	/** A new account as the sign-up screen makes it; returns the server's answer (objectId, sessionToken). */
	static JSONObject signUp(String username, boolean verified) throws Exception {
		JSONObject user = new JSONObject().put("username", username).put("password", "pw-" + username)
				.put("email", username + "@example.com").put("alpha2Code", "US")
				.put("profession", pointer("Profession", "professn01"))
				.put("specialty", pointer("Specialty", "specialt01"));
		JSONObject answer = rest("POST", "/users", user, null);
		if (verified) {
			followMailLink(username + "@example.com");
		}
		return answer;
	}

	/** A name no earlier run used. */
	static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	/** The text of the last mail sent to that address, waiting for it to arrive. */
	static String mailTo(final String address) throws Exception {
		final String[] found = new String[1];
		waitUntil("a mail to " + address, () -> {
			File[] files = OUTBOX.listFiles();
			if (files == null) {
				return false;
			}
			java.util.Arrays.sort(files);
			for (File f : files) {
				String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
				if (text.contains("To: " + address)) {
					found[0] = text;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Opens the link of the last mail to that address, as its reader would. */
	static void followMailLink(String address) throws Exception {
		String mail = mailTo(address);
		String link = mail.substring(mail.indexOf("Link: ") + 6).split("\\s")[0];
		HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
		read(c.getInputStream());
	}

	/** Stores the credentials as they were kept after a login before the kept session took their place. */
	static void storeCredentials(String username) {
		RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferences", 0).edit()
				.putString("username", username).putString("password", "pw-" + username).commit();
	}
}
