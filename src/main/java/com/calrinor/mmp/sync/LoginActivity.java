/*
 * Signs the user in. signIn reads the fields, disables the button, and runs the login call and
 * account creation on a new thread. It then returns to the main thread to either finish with
 * RESULT_OK or show the error and re-enable the button.
 */
package com.calrinor.mmp.sync;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calrinor.mmp.R;
import com.calrinor.mmp.db.dao.User;
import com.calrinor.mmp.sync.network.NetworkWorker;

/**
 * The login screen (AccountsUtil.showLoginScreen): the server checks the user name and password;
 * on success the user's account is added and the screen answers RESULT_OK, otherwise it shows
 * the server's message.
 */
public class LoginActivity extends ActionBarActivity {

	private EditText usernameEt;

	private EditText passwordEt;

	private TextView messageTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_layout_login);
		setTitle(R.string.login_title);
		usernameEt = (EditText) findViewById(R.id.login_username_et);
		passwordEt = (EditText) findViewById(R.id.login_password_et);
		messageTv = (TextView) findViewById(R.id.login_message_tv);
	}

	public void signIn(final View button) {
		// The user name is trimmed; the password is kept exactly as typed.
		final String username = usernameEt.getText().toString().trim();
		final String password = passwordEt.getText().toString();
		// Disabled until the answer arrives, so a second tap cannot start another login at the
		// same time.
		button.setEnabled(false);
		messageTv.setText(R.string.login_progress_message);
		new Thread(new Runnable() {
			public void run() {
				String message = null;
				try {
					User user = NetworkWorker.getInstance(LoginActivity.this).login(username, password);
					AccountsUtil.createAccount(LoginActivity.this, user);
				} catch (ServerResponseException e) {
					message = e.getMessage();
				}
				// A null message means login and account creation both succeeded; it is copied
				// into a final local so the inner Runnable can read it.
				final String error = message;
				runOnUiThread(new Runnable() {
					public void run() {
						if (error == null) {
							setResult(RESULT_OK);
							finish();
						} else {
							messageTv.setText(error);
							button.setEnabled(true);
						}
					}
				});
			}
		}).start();
	}
}
