/*
 * An activity where the user enters Twitter credentials for one widget instance. The login button
 * checks them on a background thread by creating a client and fetching the user timeline. On
 * success it stores the password and username with PasswordHandler in .p<id>.tmp and .u<id>.tmp,
 * shows a toast and finishes. On failure it dismisses the progress dialog and shows a failure
 * toast. The static isLogin flag carries success to onDestroy, which then sends
 * Tweeter.BROADCAST_SETVIEWUSABLE.
 */
package com.galnovio.freshface.ui.widgets.quicktweet;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.freshface.R;

import winterwell.jtwitter.Twitter;

public class QuickTweetSettings extends Activity {

	public static final String BC_KEY_INSTANCE_ID = "instance_id";
	private static final int PROGRESS_DIALOG = 0;
	private Button loginButton;
	private TextView userField, passwordField;
	private PasswordHandler ph, uh;
	final Handler mHandler = new Handler();
	private String thePassword;
	private String theUsername;
	private int mId;
	/**
	 * Static, so it is shared by all instances of the activity; onDestroy resets it so the
	 * broadcast goes out once for each successful login.
	 */
	private static boolean isLogin = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_tweet_settings);
		loginButton = (Button) findViewById(R.id.loginbutton);
		userField = (TextView) findViewById(R.id.username);
		passwordField = (TextView) findViewById(R.id.password);
		// Falls back to 1 when the launching intent has no instance id, so files become .p1.tmp
		// and .u1.tmp.
		mId = getIntent().getIntExtra(BC_KEY_INSTANCE_ID, 1);

		loginButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.qt_gobuttonover);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					v.setBackgroundResource(R.drawable.qt_gobutton);
				}

				// Returning false lets the click listener still receive the tap after the
				// background swap.
				return false;
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			public synchronized void onClick(View v) {

				thePassword = passwordField.getText().toString();
				theUsername = userField.getText().toString();
				if (!TextUtils.isEmpty(thePassword)
						&& !TextUtils.isEmpty(theUsername)) {
					final String FILE_NAME = ".p" + String.valueOf(getMId())
							+ ".tmp";
					final String FILE_NAME2 = ".u" + String.valueOf(getMId())
							+ ".tmp";
					// The dialog is built by onCreateDialog under the PROGRESS_DIALOG id.
					showDialog(PROGRESS_DIALOG);
					new Thread() {
						public void run() {
							try {
								Twitter twitter = new Twitter(theUsername,
										thePassword);
								// fetching the timeline checks the credentials
								twitter.getUserTimeline();
								// Credentials are written only after the timeline call returns
								// without an exception.
								ph = new PasswordHandler(FILE_NAME,
										thePassword);
								uh = new PasswordHandler(FILE_NAME2,
										theUsername);
								// Toasts are posted through mHandler because this code runs on the
								// worker thread, not the UI thread.
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(
												QuickTweetSettings.this,
												getResources()
														.getString(
																R.string.qt_hint_login_success),
												Toast.LENGTH_SHORT).show();
									} // run
								});
								// Set before finish so that onDestroy sees the success and sends
								// the broadcast.
								isLogin = true;

								finish();
							} catch (Exception e) {
								mHandler.post(new Runnable() {

									public void run() {
										// On failure the dialog is dismissed here on the UI thread
										// so the user can retry.
										dismissDialog(PROGRESS_DIALOG);
										Toast.makeText(
												QuickTweetSettings.this,
												getResources()
														.getString(
																R.string.qt_hint_login_fail),
												Toast.LENGTH_SHORT).show();
										isLogin = false;
									} // run
								});
								e.printStackTrace();
							}
						} // run

					}.start();
				} else {
					Toast.makeText(
							QuickTweetSettings.this,
							getResources()
									.getString(R.string.qt_hint_login_empty),
							Toast.LENGTH_SHORT).show();
					// With empty fields no thread starts and no network call is made.
					isLogin = false;
				}

			}// On Click

		});

	}

	void setMId(int mId) {
		this.mId = mId;
	}

	int getMId() {
		return mId;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public synchronized void finish() {
		super.finish();

	}

	@Override
	protected void onDestroy() {
		if (isLogin) {
			isLogin = false;
			Intent intent = new Intent(Tweeter.BROADCAST_SETVIEWUSABLE);
			sendBroadcast(intent);
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case PROGRESS_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources().getString(
					R.string.qt_hint_waiting));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

}
