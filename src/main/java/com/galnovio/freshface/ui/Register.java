/*
 * Shows a registration form, checks the e-mail and both password fields locally, and then hands
 * the request to SessionManager. The result arrives through the AHomeClientListener callbacks, of
 * which only start, failure and registration success do anything. A progress dialog covers the
 * request. On success the e-mail is stored, the center area flips from the form to a hint, and the
 * Done button then leads to sign-in. SessionManager.redirect runs on both create and resume.
 */
package com.galnovio.freshface.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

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

import org.apache.http.HttpStatus;

import java.util.regex.Pattern;

public class Register extends Activity implements View.OnClickListener,
        AHomeClientListener {

    /**
     * Accepts a local part of 1 to 256 allowed characters, then "@", then a label followed by one
     * or more dot-separated labels. Each label must start with a letter or digit.
     */
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
            ")+");

    /**
     * These ids are passed to showDialog and resolved in onCreateDialog, so each must be unique
     * and have a case there.
     */
    private static final int DIALOG_PASSWORD_INCONSISTENT = 1;
    private static final int DIALOG_EMAIL_IS_EMPTY = 2;
    private static final int DIALOG_PASSWORD_IS_EMPTY = 3;
    private static final int DIALOG_REGISTERING = 4;
    private static final int DIALOG_EMAIL_FORMAT_ERROR = 5;
    private static final int DIALOG_REGISTRATION_FAILED = 6;
    private static final int DIALOG_EMAIL_ALREADY_EXISTS = 7;
    private static final int DIALOG_PASSWORD_IS_TOO_SHORT = 8;

    private EditText mEmailText;
    private EditText mPasswordText;
    private EditText mPassword2Text;

    /**
     * Child 0 holds the form and child 1 holds the hint shown after success. onClick branches on
     * which one is displayed.
     */
    private ViewAnimator mCenterArea;
    private TextView mHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);

        initViews();

        SessionManager.redirect(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the create-time call, so it runs each time the screen comes back to the
        // foreground.
        SessionManager.redirect(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Back always goes to sign-in instead of finishing to the previous screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showSignIn();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
        case DIALOG_PASSWORD_IS_EMPTY:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_password_is_empty), null);
            break;

        case DIALOG_PASSWORD_INCONSISTENT:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_two_passwords_are_not_same), null);
            break;

        case DIALOG_EMAIL_IS_EMPTY:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_email_is_empty), null);
            break;

        case DIALOG_REGISTERING:
            dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
                    getString(R.string.hint_registering), false, null);
            break;

        case DIALOG_EMAIL_FORMAT_ERROR:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_email_format_error), null);
            break;

        case DIALOG_REGISTRATION_FAILED:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_registration_failed), null);
            break;

        case DIALOG_EMAIL_ALREADY_EXISTS:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_email_already_exists), null);
            break;

        case DIALOG_PASSWORD_IS_TOO_SHORT:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_password_should_be_longer_than_6), null);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    private void initViews() {
        mEmailText = (EditText)findViewById(R.id.et_email);
        mPasswordText = (EditText)findViewById(R.id.et_password);
        mPassword2Text = (EditText)findViewById(R.id.et_retype_password);
        mCenterArea = (ViewAnimator)findViewById(R.id.va_center_area);
        mHintView = (TextView)findViewById(R.id.tv_hint);
        Button btn = (Button)findViewById(R.id.btn_done);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_done:
            // The same button submits the form on child 0 and, after the success hint is shown,
            // moves on to sign-in.
            if (mCenterArea.getDisplayedChild() == 0) {
                String email = mEmailText.getText().toString();
                String password = mPasswordText.getText().toString();
                String password2 = mPassword2Text.getText().toString();
                // Checks run in a fixed order and only the first failure is reported. An empty
                // e-mail with mismatched passwords shows just the empty-e-mail warning.
                if (TextUtils.isEmpty(email)) {
                    showDialog(DIALOG_EMAIL_IS_EMPTY);
                } else if (!EMAIL_ADDRESS_PATTERN.matcher(email).find()){
                    showDialog(DIALOG_EMAIL_FORMAT_ERROR);
                } else if (TextUtils.isEmpty(password) || TextUtils.isEmpty(password2)) {
                    showDialog(DIALOG_PASSWORD_IS_EMPTY);
                } else if (!password.equals(password2)) {
                    showDialog(DIALOG_PASSWORD_INCONSISTENT);
                } else if (password.length() < 6) {
                    showDialog(DIALOG_PASSWORD_IS_TOO_SHORT);
                } else {
                    // The outcome is not returned here. It comes back through clientDidStart and
                    // then either clientDidRegistered or clientDidFailWithError.
                    SessionManager.register(email, password, email);
                }
            } else {
                showSignIn();
            }
            break;
        }
    }

    private void showHint(String text) {
        mHintView.setText(text);
        // Switching to child 1 hides the form, so later Done presses take the sign-in branch.
        mCenterArea.setDisplayedChild(1);
    }

    private void showSignIn() {
        Intent intent = new Intent(this, SignIn.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void clientDidStart(AHomeClient client, int operationCode) {
        // Other operation codes are ignored, so this screen reacts only to its own registration
        // request.
        switch (operationCode) {
        case AHomeClient.OP_REGISTER:
            showDialog(DIALOG_REGISTERING);
            break;
        }
    }

    @Override
    public void clientDidFailWithError(AHomeClient client, int operationCode,
            int errorCode, String errmsg) {
        switch (operationCode) {
        case AHomeClient.OP_REGISTER:
            // The progress dialog is removed before the error is shown, so the two never stack.
            removeDialog(DIALOG_REGISTERING);
            // 412: the e-mail is already registered
            if (errorCode == HttpStatus.SC_PRECONDITION_FAILED) {
                showDialog(DIALOG_EMAIL_ALREADY_EXISTS);
            } else {
                showDialog(DIALOG_REGISTRATION_FAILED);
            }
            break;
        }
    }

    /**
     * These callbacks have no role in registration and are left empty.
     */
    @Override
    public void clientDidGetCategory(AHomeClient client, Categories categories) {
    }

    @Override
    public void clientDidGetSubCategory(AHomeClient client, Category category,
            SubCategories subCategories) {
    }

    @Override
    public void clientDidGetPersonality(AHomeClient client, Personality personality) {
    }

    @Override
    public void clientDidGetPurchasableItems(AHomeClient client,
            PurchasableItems items) {
    }

    @Override
    public void clientDidPurchaseItems(AHomeClient client, PurchaseResult result) {
    }

    @Override
    public void clientDidGetProfile(AHomeClient client, UserProfile profile) {
    }

    @Override
    public void clientDidLogin(AHomeClient client) {
    }

    @Override
    public void clientDidRegistered(AHomeClient client) {
        // Only the e-mail is stored. The password goes in as null.
        PrefUtil.setAHomeUsernamePassword(mEmailText.getText().toString(), null);
        removeDialog(DIALOG_REGISTERING);
        showHint(getString(R.string.hint_account_registered));
        // The keyboard may still be open from the form, which is now hidden behind the hint.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCenterArea.getWindowToken(), 0);
    }

    @Override
    public void clientDidRequireAuthentication(AHomeClient client) {
    }
}
