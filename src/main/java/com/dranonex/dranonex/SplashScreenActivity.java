package com.dranonex.dranonex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.parse.ConfigCallback;
import com.parse.LogInCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseInstallationUtility;
import com.parse.ParseUser;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Entry screen. After a fixed delay it logs in again with the session kept by the Parse SDK and
 * routes to login, new terms or the main screen, copying the push extras along.
 */
public class SplashScreenActivity extends MyActivity {

	/**
	 * Delay in milliseconds before routing starts, here 2 seconds.
	 */
	private static final long SPLASH_SCREEN_DELAY = 2000;

	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash_screen);

		ParseInstallationUtility.clear();

		// Save the current language to the installation
		ParseInstallation.getCurrentInstallation().put("language", new CurrentLanguage().getLanguage());
		ParseInstallation.getCurrentInstallation().saveInBackground();

		// Set a TimerTask
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Credentials kept in the shared preferences are dropped: the Parse SDK keeps the
				// session of the logged-in user instead.
				SharedPreferences sharedPreferences = getSharedPreferences("SharedPreferences", MODE_PRIVATE);
				sharedPreferences.edit().remove("username").remove("password").apply();
				// Without a kept session no login is tried and the user goes to the login screen.
				if (ParseUser.getCurrentUser() != null) {
					// Log the user in again with the kept session
					ParseUser.becomeInBackground(ParseUser.getCurrentUser().getSessionToken(), new LogInCallback() {
						public void done(final ParseUser user, ParseException e) {
							if (e == null) {
								// The login succeeded, but an unverified email or an inactive
								// account still sends the user to login. This branch does not
								// forward the push extras.
								if ((user.get("emailVerified").equals(false)) || (user.get("isActive").equals(false))) {
									// Go to the login screen
									Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
									startActivity(intent);
									finish();
									overridePendingTransition(R.anim.transition_ss_go_in, R.anim.transition_ss_go_out);
								} else {
									// Save the user to the installation
									ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
									// Links this installation to the logged-in user.
									ParseInstallation.getCurrentInstallation().saveInBackground();
									// Get config and check if the user has accepted the latest terms
									ParseConfig.getInBackground(new ConfigCallback() {
										@Override
										public void done(ParseConfig parseConfig, ParseException e) {
											// Fall back to the cached config on error
											if (e != null) {
												parseConfig = ParseConfig.getCurrentConfig();
											}
											// Get the date variable "newTermsAt"
											Date newTermsAt = parseConfig.getDate("newTermsAt");
											// If newTermsAt is not configured, terms are never
											// checked and the user goes to the main screen.
											if (newTermsAt != null) {
												// The date is defined in the config
												if (user.getDate("acceptedTermsAt").before(newTermsAt)) {
													// The user needs to confirm new terms and conditions
													Intent intent = new Intent(SplashScreenActivity.this, NewTermsActivity.class);
													// The push extras isPush, type, objectId and user
													// are copied to the next screen in every branch that
													// forwards them, so the push can still be handled
													// after the splash.
													intent.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
													intent.putExtra("type", getIntent().getStringExtra("type"));
													intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
													intent.putExtra("user", getIntent().getStringExtra("user"));
													startActivity(intent);
													finish();
													overridePendingTransition(R.anim.transition_ss_go_in, R.anim.transition_ss_go_out);
												} else {
													// The user has accepted the terms and conditions
													Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
													intent.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
													intent.putExtra("type", getIntent().getStringExtra("type"));
													intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
													intent.putExtra("user", getIntent().getStringExtra("user"));
													startActivity(intent);
													finish();
													overridePendingTransition(R.anim.transition_ss_go_in, R.anim.transition_ss_go_out);
												}
											} else {
												// The date is not defined
												Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
												intent.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
												intent.putExtra("type", getIntent().getStringExtra("type"));
												intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
												intent.putExtra("user", getIntent().getStringExtra("user"));
												startActivity(intent);
												finish();
												overridePendingTransition(R.anim.transition_ss_go_in, R.anim.transition_ss_go_out);
											}
										}
									});
								}
							} else {
								// Go to the login screen
								Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
								intent.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
								intent.putExtra("type", getIntent().getStringExtra("type"));
								intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
								intent.putExtra("user", getIntent().getStringExtra("user"));
								startActivity(intent);
								finish();
								overridePendingTransition(R.anim.transition_ss_go_in, R.anim.transition_ss_go_out);
							}
						}
					});
				} else {
					// Go to the login screen
					Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
					intent.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
					intent.putExtra("type", getIntent().getStringExtra("type"));
					intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
					intent.putExtra("user", getIntent().getStringExtra("user"));
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.transition_ss_go_in, R.anim.transition_ss_go_out);
				}
			}
		};
		// A java.util.Timer runs the task on its own thread, not the UI thread.
		timer = new Timer();

		// Schedule the Timer (after SPLASH_SCREEN_DELAY milliseconds); it is cancelled when the
		// screen is destroyed.
		timer.schedule(task, SPLASH_SCREEN_DELAY);
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// activateApp and deactivateApp are paired in onResume and onPause so app sessions are
		// tracked.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}
}
