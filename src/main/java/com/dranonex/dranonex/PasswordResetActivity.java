/*
 * Sends a Parse password reset request for the typed email address and reports the outcome. An
 * empty field shows an error dialog and focuses the field. Otherwise the busy flag and progress
 * bar stay on until the callback, which finishes with RESULT_OK on success or shows an error
 * dialog. Back cancels with RESULT_CANCELED unless a request is in flight.
 */
package com.dranonex.dranonex;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class PasswordResetActivity extends MyActivity {

    // UI references.
    private EditText emailView;
    private Button doneButton;
    /**
     * True while a reset request is pending; back presses are ignored during that time.
     */
    private Boolean isBusy = false;
    private View progressBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        // Set up the progressBarView.
        progressBarView = findViewById(R.id.progress_bar);
        emailView = (EditText) findViewById(R.id.email);
        doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPasswordReset();
            }
        });
    }

    @Override

    public void onBackPressed() {
        if (!isBusy) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    public void attemptPasswordReset() {
        // Surrounding spaces are trimmed, so an input of only spaces counts as empty.
        String email = emailView.getText().toString().trim();
        // Check for an empty email address.
        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(email)) {
            new AlertDialog.Builder(this).setIcon(R.drawable.ic_error).setTitle(R.string.AMCE5BQOR).setMessage(R.string.ADQHOLOK7).show();
            focusView = emailView;
            cancel = true;
        }
        if (cancel) {
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            isBusy = true;
            showProgress(true);

            ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                public void done(ParseException e) {
                    // Busy state and progress are cleared before either outcome is handled.
                    isBusy = false;
                    showProgress(false);
                    if (e == null) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Show the message matching the Parse error code.
                        if (!isFinishing()) {
                            // The message resource is looked up by name: code 125 selects e125,
                            // and any negative code selects e0. The dialog is skipped when the
                            // activity is already finishing.
                            new AlertDialog.Builder(PasswordResetActivity.this).setIcon(R.drawable.ic_error).setTitle(R.string.AMCE5BQOR).setMessage(getString(getApplicationContext().getResources().getIdentifier("e" + String.valueOf(e.getCode() < 0 ? 0 : e.getCode()), "string", getPackageName()))).show();
                        }
                    }
                }
            });
        }
    }

    public void showProgress(boolean show) {
        // INVISIBLE keeps the bar's space in the layout while it is hidden.
        progressBarView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
