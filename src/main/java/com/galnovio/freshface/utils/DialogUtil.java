/*
 * Static factories for the app's alert, input, progress and list dialogs. Each factory closes over
 * the caller's id and listener in its click and cancel callbacks, so one listener can serve
 * several dialogs and tell them apart by id; every callback skips a null listener. Factories
 * return the dialog unshown, and the caller shows it. Positive buttons and list choices report an
 * OK event, while negative buttons and cancelling report a cancel event. A button click dismisses
 * the dialog without firing its cancel listener, so no dialog reports both.
 */
package com.galnovio.freshface.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.freshface.R;

/**
 * Builds the app's dialogs. Each dialog hands its id back to the listener, which may be null.
 */
public class DialogUtil {

    /**
     * Used by the OK-only and yes/no dialogs; the OK-only ones call onWarningDialogCancel only
     * when the dialog is cancelled.
     */
    public interface WarningDialogListener {
        void onWarningDialogOK(int id);

        void onWarningDialogCancel(int id);
    }

    /**
     * Like WarningDialogListener, but OK also carries the check box state.
     */
    public interface CheckBoxWarningDialogListener {
        void onWarningDialogOK(int id, boolean checked);

        void onWarningDialogCancel(int id);
    }

    /**
     * OK carries the field's text; cancel carries nothing that was typed.
     */
    public interface InputDialogListener {
        void onInputDialogOK(int id, String value);

        void onInputDialogCancel(int id);
    }

    /**
     * The progress dialogs have no buttons, so cancel is the only event; the caller dismisses them
     * when its work ends.
     */
    public interface ProgressDialogListener {
        void onProgressDialogCancel(int id);
    }

    /**
     * Both calls receive the same item array the dialog was built with.
     */
    public interface ListDialogListener {
        /** selectedId is itemIds[which]. */
        void onListDialogOK(int id, CharSequence[] items, int selectedId, int which);

        void onListDialogCancel(int id, CharSequence[] items);
    }

    /**
     * For arbitrary objects and with no id array: the chosen object is items[which].
     */
    public interface ListDialogListener2 {
        void onListDialogOK2(int id, Object[] items, int which);

        void onListDialogCancel2(int id, Object[] items);
    }

    /** Message and an OK button. */
    public static Dialog createOKWarningDialog(Context context, final int id, String message,
            final WarningDialogListener listener) {
        // Uses the attention title and the platform alert icon; the OK and cancel wiring is in
        // createMessageDialog.
        return createMessageDialog(context, id, R.string.attention, android.R.drawable.ic_dialog_alert,
                message, listener);
    }

    /** Message and an OK button, without the warning look. */
    public static Dialog createInfoDialog(Context context, final int id, String message,
            final WarningDialogListener listener) {
        // Same wiring as the warning version, with the info title and icon.
        return createMessageDialog(context, id, R.string.info, android.R.drawable.ic_dialog_info,
                message, listener);
    }

    /**
     * With no negative button, cancelling is the only way to reach onWarningDialogCancel.
     */
    private static Dialog createMessageDialog(Context context, final int id, int title, int icon,
            String message, final WarningDialogListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setIcon(icon).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onWarningDialogOK(id);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Runs on back or another cancel, never after OK, since OK dismisses rather
                    // than cancels.
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onWarningDialogCancel(id);
                        }
                    }
                }).create();
    }

    /** Yes calls onWarningDialogOK; No and back call onWarningDialogCancel. */
    public static Dialog createYesNoWarningDialog(Context context, final int id, String message,
            final WarningDialogListener listener) {
        return new AlertDialog.Builder(context).setTitle(R.string.attention)
                .setIcon(android.R.drawable.ic_dialog_alert).setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onWarningDialogOK(id);
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // No and back both map to onWarningDialogCancel, so the listener cannot tell
                    // them apart.
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onWarningDialogCancel(id);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onWarningDialogCancel(id);
                        }
                    }
                }).create();
    }

    /** Yes/No with a check box under the message; Yes reports whether it is checked. */
    public static Dialog createYesNoCheckBoxWarningDialog(Context context, final int id, String message,
            String checkBoxText, final CheckBoxWarningDialogListener listener) {
        // The message goes into the layout's own TextView instead of setMessage, and the layout
        // must contain R.id.message and R.id.checkbox.
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_checkbox, null);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        // Final so that the Yes handler can read the box when it is tapped.
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setText(checkBoxText);
        return new AlertDialog.Builder(context).setTitle(R.string.attention)
                .setIcon(android.R.drawable.ic_dialog_alert).setView(view)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The state is read at click time: a box ticked and then cleared
                            // reports false.
                            listener.onWarningDialogOK(id, checkBox.isChecked());
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // No and back drop the check box state.
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onWarningDialogCancel(id);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onWarningDialogCancel(id);
                        }
                    }
                }).create();
    }

    /**
     * A one-line text field under the hint, filled with text (may be null); password hides what
     * is typed. OK hands the text to the listener.
     */
    public static Dialog createInputDialog(Context context, final int id, String hint, String text,
            boolean password, final InputDialogListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_text_entry, null);
        // Final for the OK handler, which reads the field at click time, so edits made after
        // opening are what gets reported.
        final EditText input = (EditText) view.findViewById(R.id.et_input);
        if (text != null) {
            input.setText(text);
        }
        if (password) {
            // Only the display is masked; getText still returns the plain characters to
            // onInputDialogOK.
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // The hint is shown as the dialog message above the field, not as the EditText's own hint.
        return new AlertDialog.Builder(context).setTitle(R.string.input).setMessage(hint).setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The text is passed on as typed, with no trimming or check here.
                            listener.onInputDialogOK(id, input.getText().toString());
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onInputDialogCancel(id);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // The Cancel button and back both report onInputDialogCancel, and the typed
                    // text is not passed.
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onInputDialogCancel(id);
                        }
                    }
                }).create();
    }

    /** A spinner and the message; back cancels it only when cancelable. */
    public static Dialog createIndeterminateProgressDialog(Context context, final int id, String message,
            boolean cancelable, final ProgressDialogListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_indeterminate_progress, null);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        // No title and no buttons: the user can leave only by cancelling, when that is allowed.
        AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        // When false, the back key does nothing, and the listener fires only if the caller itself
        // calls cancel().
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onProgressDialogCancel(id);
                }
            }
        });
        return dialog;
    }

    /** A horizontal bar; the caller sets max and progress. */
    public static ProgressDialog createDeterminateProgressDialog(Context context, final int id,
            String message, boolean cancelable, final ProgressDialogListener listener) {
        // Returned as ProgressDialog rather than Dialog so the caller can call setMax and
        // setProgress.
        ProgressDialog dialog = new ProgressDialog(context);
        // The horizontal style draws a bar with a count; max stays at the ProgressDialog default
        // of 100 unless changed.
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onProgressDialogCancel(id);
                }
            }
        });
        return dialog;
    }

    /**
     * A list of items; choosing one reports itemIds[which] and which. checkedIndex >= 0 shows the
     * items as single choices with that one checked.
     */
    public static Dialog createListDialog(Context context, final int id, String title, final String[] items,
            final int[] itemIds, int checkedIndex, final ListDialogListener listener) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Single-choice lists stay open after a tap, so dismiss closes them; plain lists
                // would close anyway. The dialog is gone before the listener runs.
                dialog.dismiss();
                if (listener != null) {
                    // itemIds must be at least as long as items. With items {"A","B"} and itemIds
                    // {10,20}, a tap on B reports selectedId 20 and which 1.
                    listener.onListDialogOK(id, items, itemIds[which], which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        // A negative index, such as -1, gives a plain list without radio buttons.
        if (checkedIndex >= 0) {
            builder.setSingleChoiceItems(items, checkedIndex, onClick);
        } else {
            builder.setItems(items, onClick);
        }
        // Cancel reports the items but no choice.
        return builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onListDialogCancel(id, items);
                }
            }
        }).create();
    }

    /** A list of objects shown by toString(); choosing one reports its index. */
    public static Dialog createListDialog2(Context context, final int id, String title, final Object[] items,
            int checkedIndex, final ListDialogListener2 listener) {
        // Labels are taken once, here. A later change in an object's toString is not shown, and a
        // null element throws NullPointerException.
        CharSequence[] texts = new CharSequence[items.length];
        for (int i = 0; i < items.length; i++) {
            texts[i] = items[i].toString();
        }
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    // Passes the original objects, so items[which] is the chosen object, not its
                    // label.
                    listener.onListDialogOK2(id, items, which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        // Same rule as createListDialog: a negative checkedIndex gives a plain list.
        if (checkedIndex >= 0) {
            builder.setSingleChoiceItems(texts, checkedIndex, onClick);
        } else {
            builder.setItems(texts, onClick);
        }
        return builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onListDialogCancel2(id, items);
                }
            }
        }).create();
    }
}
