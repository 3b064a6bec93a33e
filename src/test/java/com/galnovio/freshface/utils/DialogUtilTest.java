/*
 * Builds dialogs through DialogUtil in a plain activity, presses the positive button and checks
 * what the listener received, recorded in mCalls as text. Each dialog is shown before its views
 * are looked up, and the main looper is idled so any posted callback has run before mCalls is
 * read.
 */
package com.galnovio.freshface.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.freshface.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {
    private Activity mActivity;
    /**
     * Each listener call appends a short record; the exact string checks that only one call
     * happened, with its id and argument.
     */
    private final StringBuilder mCalls = new StringBuilder();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void checkBoxWarningReportsTheCheckBoxOnYes() {
        // The id 7 comes back unchanged in the listener call, so a caller can tell its dialogs
        // apart.
        AlertDialog dialog = (AlertDialog) DialogUtil.createYesNoCheckBoxWarningDialog(mActivity, 7,
                "Leave?", "Don't show it again", new DialogUtil.CheckBoxWarningDialogListener() {
                    public void onWarningDialogOK(int id, boolean checked) {
                        mCalls.append("ok " + id + " " + checked);
                    }

                    public void onWarningDialogCancel(int id) {
                        mCalls.append("cancel " + id);
                    }
                });
        dialog.show();
        assertEquals("Leave?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        CheckBox box = (CheckBox) dialog.findViewById(R.id.checkbox);
        assertEquals("Don't show it again", box.getText().toString());
        // The checkbox state at the moment yes is pressed is what reaches onWarningDialogOK.
        box.setChecked(true);
        // The positive button is labelled with the app's yes string.
        assertEquals(mActivity.getString(R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok 7 true", mCalls.toString());
    }

    @Test
    public void inputDialogHandsTheTypedTextToItsListener() {
        AlertDialog dialog = (AlertDialog) DialogUtil.createInputDialog(mActivity, 3, "Name your theme", "old",
                false, new DialogUtil.InputDialogListener() {
                    public void onInputDialogOK(int id, String value) {
                        mCalls.append("ok " + id + " " + value);
                    }

                    public void onInputDialogCancel(int id) {
                        mCalls.append("cancel " + id);
                    }
                });
        dialog.show();
        EditText input = (EditText) dialog.findViewById(R.id.et_input);
        // The input starts out holding the given text.
        assertEquals("old", input.getText().toString());
        // The edited text, not the initial one, is what the listener gets.
        input.setText("My Theme");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok 3 My Theme", mCalls.toString());
    }
}
