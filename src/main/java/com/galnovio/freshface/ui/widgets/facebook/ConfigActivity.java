/*
 * Shows the login form and, on the login button, stores the email and password in the private
 * account preferences, broadcasts the widget's update action and closes.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnovio.freshface.R;

/**
 * Asks for the account's email and password, keeps them where the widget reads them and asks the
 * widget to refresh.
 */
public class ConfigActivity extends Activity {
	EditText username;
	EditText password;
	Button login;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_widget_config);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences(BaseContent.ACCOUNT, MODE_PRIVATE).edit();
				// The email is trimmed; the password is stored exactly as typed.
				editor.putString(BaseContent.username, username.getText().toString().trim());
				editor.putString(BaseContent.password, password.getText().toString());
				// commit writes synchronously, so the values are saved before the broadcast asks
				// the widget to reload.
				editor.commit();
				sendBroadcast(new Intent(BaseContent.BROADCAST_FACEBOOK_UPDATE));
				finish();
			}
		});
	}
}
