/*
 * Screen for posting the user's own status text. The layout and buttons are built only when
 * BaseContent.isLogin is true. Send captures the trimmed text and runs UpdateStatusThread off the
 * UI thread. That thread closes the screen, logs in again through SendMyStatusLogin with the
 * stored credentials and posts the text. An empty error list sends the update broadcast so
 * MainWidget reloads; otherwise the first error is shown as a toast.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galnovio.freshface.R;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class MyStatusActivity extends Activity{
	static ArrayList<String> listfriends = new ArrayList<String>();
	Button sendButton;
	Button backButton;
	EditText status;
	ArrayList<String> list = new ArrayList<String>();

	String statusText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (BaseContent.isLogin==true) {
			setContentView(R.layout.facebook_widget_mystatus);

			status = (EditText) findViewById(R.id.t2);
			sendButton = (Button) findViewById(R.id.button);
			sendButton.setText("send");
			backButton = (Button)findViewById(R.id.refresh);
			backButton.setText("back");

			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Read on the UI thread into a field before the worker starts, because the
					// worker reads statusText.
					statusText = status.getText().toString().trim();

					Toast.makeText(MyStatusActivity.this, "Sending, please wait.", Toast.LENGTH_LONG).show();

					new Thread(new UpdateStatusThread()).start();

				}
			});
			backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			

		}

	}
	private class UpdateStatusThread implements Runnable {

		@Override
		public void run() {
			// The screen is finished first; the thread keeps running and still uses the activity
			// as a Context for preferences, the broadcast and the toast.
			MyStatusActivity.this.finish();
			SharedPreferences settings = MyStatusActivity.this.getSharedPreferences(BaseContent.ACCOUNT, MODE_PRIVATE);
			final String userName = settings.getString(BaseContent.username, null);
			final String passWord = settings.getString(BaseContent.password, null);
			final ArrayList<String> errors = new ArrayList<String>();
			try {
				errors.addAll(SendMyStatusLogin.getInstance().doLogin(userName, passWord, statusText));
			} catch (SocketTimeoutException e) {
				// A timeout becomes an error message, so it takes the toast path instead of
				// triggering a reload.
				errors.add("Connect time out! Please try again.");
			}
			if (errors.isEmpty()) {
				Intent intent = new Intent(BaseContent.BROADCAST_FACEBOOK_UPDATE);
				MyStatusActivity.this.sendBroadcast(intent);
			} else {
				// Toasts must be shown on the UI thread, and this code runs on a worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MyStatusActivity.this, errors.get(0), Toast.LENGTH_LONG).show();
					}
				});
			}

		}
	}
}
