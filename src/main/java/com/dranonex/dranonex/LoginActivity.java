/*
 * attemptLogin signs in with the form's username and password and refuses an account whose
 * emailVerified or isActive is explicitly false. Otherwise it saves the user onto the
 * installation, reads the Parse config and opens either the new-terms screen or the main screen,
 * then finishes this one. The incoming intent's push extras are copied to whichever screen starts.
 * Sign-up and password reset run as sub-screens, and their results come back through
 * onActivityResult, keyed by the two request codes.
 */
package com.dranonex.dranonex;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ConfigCallback;
import com.parse.LogInCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.Date;

/**
 * Login screen. On success it links the installation to the user and routes like SplashScreenActivity (new
 * terms or main screen), copying the push extras along. It also opens sign-up and password reset.
 */
public class LoginActivity extends MyActivity {

    /**
     * The two codes only need to differ from each other, so onActivityResult can tell the
     * sub-screens' results apart.
     */
    static final int REQUEST_REGISTER = 1;
    static final int REQUEST_PASSWORD_RESET = 2;

    private EditText usernameView;
    private EditText passwordView;
    private View progressBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progressBarView = findViewById(R.id.progress_bar);
        usernameView = (EditText) findViewById(R.id.et_username);
        passwordView = (EditText) findViewById(R.id.et_password);

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivityForResult(intent, REQUEST_REGISTER);
            }
        });

        Button passwordResetButton = (Button) findViewById(R.id.password_reset_button);
        passwordResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, PasswordResetActivity.class);
                startActivityForResult(intent, REQUEST_PASSWORD_RESET);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_REGISTER:
                if (resultCode == RESULT_OK) {
                    // The new account's credentials fill the form
                    usernameView.setText(data.getStringExtra("username"));
                    passwordView.setText(data.getStringExtra("password"));
                }
                break;
            case REQUEST_PASSWORD_RESET:
                if (resultCode == RESULT_OK) {
                    // The reset mail was sent
                    if (!isFinishing()) {
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.ic_done)
                                .setTitle(R.string.login_password_reset_title)
                                .setMessage(R.string.login_password_reset_sent)
                                .show();
                    }
                }
                break;
        }
    }

    public void attemptLogin() {
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        final String username = usernameView.getText().toString().trim();
        final String password = passwordView.getText().toString();

        // On success the bar is never hidden; it stays until the screen finishes.
        showProgress(true);

        ParseUser.logInInBackground(username, password, new LogInCallback() {
            public void done(final ParseUser user, ParseException e) {
                if (e == null) {
                    // An unverified email or an inactive account is refused
                    if (Boolean.FALSE.equals(user.get("emailVerified")) || Boolean.FALSE.equals(user.get("isActive"))) {
                        // When both fields are false, the unverified-email message is the one
                        // shown.
                        final int message = Boolean.FALSE.equals(user.get("emailVerified")) ? R.string.login_email_not_verified : R.string.login_account_inactive;
                        // Logging out drops the session just created, so a refused user is not
                        // remembered at the next start.
                        ParseUser.logOut();
                        showProgress(false);
                        if (!isFinishing()) {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setIcon(R.drawable.ic_error)
                                    .setTitle(R.string.AMCE5BQOR)
                                    .setMessage(message)
                                    .show();
                        }
                    } else {
                        // The Parse SDK keeps the user's session for the next start
                        // Save the user to the installation
                        ParseInstallation.getCurrentInstallation().put("user", user);
                        // The save runs in the background, and routing goes on without waiting for
                        // its result.
                        ParseInstallation.getCurrentInstallation().saveInBackground();
                        // Get config and check if the user has accepted the latest terms
                        ParseConfig.getInBackground(new ConfigCallback() {
                            @Override
                            public void done(ParseConfig parseConfig, ParseException e) {
                                // Fall back to the cached config on error
                                if (e != null) {
                                    parseConfig = ParseConfig.getCurrentConfig();
                                }
                                Date newTermsAt = parseConfig.getDate("newTermsAt");
                                Intent intent;
                                // New terms must be accepted only when the config has newTermsAt
                                // and the user's acceptedTermsAt is earlier. For example,
                                // acceptedTermsAt one day before newTermsAt opens
                                // NewTermsActivity, and one day after opens MainActivity. With no
                                // newTermsAt the user always goes to MainActivity.
                                if (newTermsAt != null && user.getDate("acceptedTermsAt").before(newTermsAt)) {
                                    // The user needs to confirm new terms and conditions
                                    intent = new Intent(LoginActivity.this, NewTermsActivity.class);
                                } else {
                                    intent = new Intent(LoginActivity.this, MainActivity.class);
                                }
                                // The push extras pass through unchanged, so the next screen can
                                // act on the notification that led here; isPush is false when the
                                // intent lacks it.
                                intent.putExtra("isPush", getIntent().getBooleanExtra("isPush", false));
                                intent.putExtra("type", getIntent().getStringExtra("type"));
                                intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
                                intent.putExtra("user", getIntent().getStringExtra("user"));
                                startActivity(intent);
                                // Finishing removes the login screen from the back stack, and
                                // overridePendingTransition, called right after startActivity and
                                // finish, replaces their default animation.
                                finish();
                                overridePendingTransition(R.anim.transition_ss_go_in, R.anim.transition_ss_go_out);
                            }
                        });
                    }
                } else {
                    showProgress(false);
                    // Show the message matching the Parse error code
                    if (!isFinishing()) {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setIcon(R.drawable.ic_error)
                                .setTitle(R.string.AMCE5BQOR)
                                .setMessage(getString(getResources().getIdentifier("e" + String.valueOf(e.getCode() >= 0 ? e.getCode() : 0), "string", getPackageName())))
                                .show();
                    }
                }
            }
        });
    }

    /**
     * The bar is shown when a login request starts and hidden when the login is refused or fails.
     */
    public void showProgress(boolean show) {
        // INVISIBLE keeps the bar's layout space, so the form does not shift.
        progressBarView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
