/*
 * Shows a warning alert with the standard alert icon, a title, a message and one OK button. The
 * title and message travel in the fragment arguments that newInstance writes and onCreateDialog
 * reads back.
 */
package com.daldedor.radioapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.daldedor.radioapp.R;

public class WarningDialog extends DialogFragment
{
    /**
     * newInstance stores the title and message under these keys, and onCreateDialog reads them
     * back with the same keys.
     */
    private static final String KEY_TITLE = "com.daldedor.radioapp.dialog.WarningDialog.title";
    private static final String KEY_MESSAGE = "com.daldedor.radioapp.dialog.WarningDialog.message";

    @Override
    public void onCreate(Bundle objSavedInstanceState)
    {
        super.onCreate(objSavedInstanceState);

        // Apply the default Dialog themed styling to this Dialog
        setStyle(STYLE_NORMAL, R.style.DefaultDialogTheme);
    }


    /**
     * Use this rather than the constructor, since onCreateDialog reads getArguments(), which would
     * otherwise be null and fail on the first getString.
     */
    public static WarningDialog newInstance(String strTitle, String strMessage)
    {
        WarningDialog objWarningDialog = new WarningDialog();

        Bundle objBundle = new Bundle();
        objBundle.putString(KEY_TITLE, strTitle);
        objBundle.putString(KEY_MESSAGE, strMessage);
        objWarningDialog.setArguments(objBundle);

        return(objWarningDialog);
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle objSavedInstanceStateBundle)
    {
        Bundle objArgumentsBundle = getArguments();

        // The OK button has a null listener, so pressing it only closes the dialog and nothing is
        // reported back to the activity.
        return new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(objArgumentsBundle.getString(KEY_TITLE)).setMessage(objArgumentsBundle.getString(KEY_MESSAGE)).setPositiveButton(R.string.button_ok, null).create();
    }

}
