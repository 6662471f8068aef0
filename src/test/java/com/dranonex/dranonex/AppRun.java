/*
 * Drives the app from its launch intent through up to five screens, printing each screen's class,
 * title and every visible non-empty text. When app.username is set, it types the username and
 * password into the login screen. After each print it waits for the screen to start another screen
 * or show an alert dialog. A dialog is printed and ends the run; a started screen is opened
 * through open and becomes the next one printed.
 */
package com.dranonex.dranonex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its launcher does, under Robolectric against the running server stand-in, and
 * prints each screen it reaches with the texts it shows. Not a test: the README's start command.
 * With -Dapp.username and -Dapp.password it types them into the login screen and logs in.
 */
public class AppRun extends AppTestBase {

	@Test
	public void run() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Built from the launcher's own intent, so the first screen gets the same action and
		// categories the launcher sends.
		Activity screen = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
		for (int step = 0; step < 5 && screen != null; step++) {
			Thread.sleep(3000);
			// Runs what the screen has queued on the main looper before its texts are read, so the
			// print shows the settled screen.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			print(screen);
			String username = System.getProperty("app.username");
			if (screen instanceof LoginActivity && username != null) {
				((EditText) screen.findViewById(R.id.et_username)).setText(username);
				((EditText) screen.findViewById(R.id.et_password)).setText(System.getProperty("app.password", ""));
				System.out.println("  (typed the username and password, pressed " + ((Button) screen.findViewById(R.id.login_button)).getText() + ")");
				screen.findViewById(R.id.login_button).performClick();
			}
			final Activity current = screen;
			try {
				waitUntil("the next screen", () -> shadowOf(current).peekNextStartedActivity() != null
						|| ShadowAlertDialog.getLatestAlertDialog() != null);
			} catch (AssertionError e) {
				// waitUntil throws an AssertionError after 30 s with neither a started screen nor
				// a dialog; here that only means the screen stayed put, so the run ends without
				// failing.
				break;
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) {
				System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
				break;
			}
			// getNextStartedActivity removes the intent it returns, so the next pass waits only on
			// starts made by the newly opened screen.
			screen = open(shadowOf(current).getNextStartedActivity());
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		printTexts(screen.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
	 * children. Buttons and edit fields are TextViews, so their texts print as well.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
