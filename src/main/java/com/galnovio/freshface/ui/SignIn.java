/*
 * Sign-in screen that fills the form from stored credentials, checks that both fields are filled
 * and hands them to SessionManager to log in. Progress and outcome come back later through the
 * AHomeClientListener callbacks, which either close the screen on success or swap the progress
 * dialog for a failure warning. SessionManager.redirect is given this activity both on create and
 * on every resume.
 */
package com.galnovio.freshface.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galnovio.freshface.R;
import com.galnovio.freshface.client.AHomeClient;
import com.galnovio.freshface.client.AHomeClientListener;
import com.galnovio.freshface.client.Categories;
import com.galnovio.freshface.client.Category;
import com.galnovio.freshface.client.Personality;
import com.galnovio.freshface.client.PurchasableItems;
import com.galnovio.freshface.client.PurchaseResult;
import com.galnovio.freshface.client.SessionManager;
import com.galnovio.freshface.client.SubCategories;
import com.galnovio.freshface.client.UserProfile;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.PrefUtil;

public class SignIn extends Activity implements View.OnClickListener, DialogUtil.ProgressDialogListener,
		AHomeClientListener {
	
	/**
	 * Dialog ids used by onCreateDialog; DIALOG_LOGGING_IN is removed rather than dismissed, so it
	 * is built fresh each time it is shown.
	 */
	private static final int DIALOG_EMPTY_EMAIL = 1;
	private static final int DIALOG_EMPTY_PASSWORD = 2;
	private static final int DIALOG_LOGGING_IN = 3;
	private static final int DIALOG_LOGIN_FAILED = 4;
	
	private EditText mEmailText;
	private EditText mPasswordText;
	private CheckBox mRememberPasswordCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sign_in);
		initViews();
		SessionManager.redirect(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground as well as at creation.
		SessionManager.redirect(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_EMPTY_EMAIL:
			dialog = DialogUtil.createOKWarningDialog(
					this,
					id,
					getString(R.string.warning_email_is_empty),
					null);
			break;
		case DIALOG_EMPTY_PASSWORD:
			dialog = DialogUtil.createOKWarningDialog(
					this,
					id,
					getString(R.string.warning_password_is_empty),
					null);
			break;
		case DIALOG_LOGIN_FAILED:
			dialog = DialogUtil.createOKWarningDialog(
					this,
					id,
					getString(R.string.warning_login_failed),
					null);
			break;
		case DIALOG_LOGGING_IN:
			// This activity is the progress dialog's listener, so a cancel reaches
			// onProgressDialogCancel.
			dialog = DialogUtil.createIndeterminateProgressDialog(
					this,
					id,
					getString(R.string.hint_logging_in),
					true,
					this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}



	@Override
	public void onProgressDialogCancel(int id) {
		switch (id) {
		case DIALOG_LOGGING_IN:
			// Cancelling the login dialog asks the shared client to cancel on behalf of this
			// listener.
			SessionManager.getClient().cancel(this);
			break;
		}
	}
	
	private void initViews() {
		mEmailText = (EditText) findViewById(R.id.et_email);
		mPasswordText = (EditText) findViewById(R.id.et_password);
		mRememberPasswordCheckBox = (CheckBox) findViewById(R.id.cb_remember_password);
		final String username = PrefUtil.getAHomeUsername();
		final String password = PrefUtil.getAHomePassword();
		// A stored username of "anonymous" leaves both fields empty; any other value, including
		// null, is put in the form together with the stored password.
		if (!"anonymous".equals(username)) {
			mEmailText.setText(username);
			mPasswordText.setText(password);
		}
		mRememberPasswordCheckBox.setChecked(PrefUtil.shouldRememberPassword());
		
		Button btnSignIn = (Button) findViewById(R.id.btn_sign_in);
		btnSignIn.setOnClickListener(this);
		Button btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			showRegister();
			break;
			
		case R.id.btn_sign_in:
			final String email = mEmailText.getText().toString();
			final String password = mPasswordText.getText().toString();
			// Email is checked before password, so when both are empty only the email warning
			// appears.
			if (TextUtils.isEmpty(email)) {
				showDialog(DIALOG_EMPTY_EMAIL);
				break;
			}
			if (TextUtils.isEmpty(password)) {
				showDialog(DIALOG_EMPTY_PASSWORD);
				break;
			}
			// The email is always saved, but the password is saved only when the box is ticked;
			// otherwise null is stored in its place. Either way, the typed password still goes to
			// SessionManager for this login.
			if (mRememberPasswordCheckBox.isChecked()) {
				PrefUtil.setAHomeUsernamePassword(email, password);
			} else {
				PrefUtil.setAHomeUsernamePassword(email, null);
			}
			PrefUtil.setRememberPassword(mRememberPasswordCheckBox.isChecked());
			SessionManager.updateCredential(email, password);
			// No result comes back here; clientDidStart and the later callbacks report progress
			// and outcome.
			SessionManager.login();
			break;

		default:
			break;
		}

	}

	private void showRegister() {
		final Intent intent = new Intent(this, Register.class);
		startActivity(intent);
		// Finishing means registration replaces sign-in instead of sitting above it in the back
		// stack.
		finish();
	}

	@Override
	public void clientDidStart(AHomeClient client, int opCode) {
		switch (opCode) {
		case AHomeClient.OP_LOGIN:
			showDialog(DIALOG_LOGGING_IN);
			break;
		}
	}

	@Override
	public void clientDidRegistered(AHomeClient client) {
		// No use
		
	}

	@Override
	public void clientDidLogin(AHomeClient client) {
		// The progress dialog is removed before the activity finishes.
		removeDialog(DIALOG_LOGGING_IN);
		finish();
	}

	@Override
	public void clientDidFailWithError(AHomeClient client, int opCode,
			int statusCode, String error) {
		// Only login failures are handled; errors from other operations are ignored here.
		switch (opCode) {
		case AHomeClient.OP_LOGIN:
			removeDialog(DIALOG_LOGGING_IN);
			showDialog(DIALOG_LOGIN_FAILED);
			break;
		}
	}

	@Override
	public void clientDidRequireAuthentication(AHomeClient client) {
		// Treated the same as a failed login: the progress dialog gives way to the failure
		// warning.
		removeDialog(DIALOG_LOGGING_IN);
		showDialog(DIALOG_LOGIN_FAILED);
	}

	@Override
	public void clientDidGetProfile(AHomeClient client, UserProfile profile) {
		// No use
		
	}

	@Override
	public void clientDidGetCategory(AHomeClient client, Categories categories) {
		// No use
		
	}

	@Override
	public void clientDidGetSubCategory(AHomeClient client, Category category,
			SubCategories subcategories) {
		// No use
		
	}

	@Override
	public void clientDidGetPurchasableItems(AHomeClient client,
			PurchasableItems items) {
		// No use
		
	}

	@Override
	public void clientDidGetPersonality(AHomeClient client,
			Personality personality) {
		// No use
		
	}

	@Override
	public void clientDidPurchaseItems(AHomeClient client, PurchaseResult result) {
		// No use
		
	}
}
