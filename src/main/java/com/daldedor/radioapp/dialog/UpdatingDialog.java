/*
 * Shows an indeterminate "updating, please wait" progress dialog in the app's dialog theme. The
 * user can cancel it, and the hosting activity is then told through UpdatingDialogListener.
 */
package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.daldedor.radioapp.R;

public class UpdatingDialog extends DialogFragment
{
    @Override
    public void onCreate(Bundle objSavedInstanceState)
    {
        super.onCreate(objSavedInstanceState);

        // Apply the default Dialog themed styling to this Dialog
        setStyle(STYLE_NORMAL, R.style.DefaultDialogTheme);
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle objSavedInstanceStateBundle)
    {
        ProgressDialog objDialog = new ProgressDialog(getActivity());

        // Lets the back key or an outside touch cancel the dialog, which is what makes onCancel
        // below run.
        objDialog.setCancelable(true);
        objDialog.setIndeterminate(true);
        objDialog.setTitle(R.string.dialog_updating_please_wait_title);
        objDialog.setMessage(this.getString(R.string.dialog_updating_please_wait_message));

        return(objDialog);
    }

    /**
     * The hosting activity must implement this, because onCancel casts getActivity() to it.
     */
    public interface UpdatingDialogListener
    {
        void onUpdatingDialogCancelled();
    }


    @Override
    public void onCancel(DialogInterface objDialog)
    {
        // Have the hosting Activity notified that this Dialog has been cancelled

        UpdatingDialogListener objListenerActivity = (UpdatingDialogListener) getActivity();
        // getActivity() is null once the fragment is detached, so a late cancel is ignored rather
        // than reported.
        if(objListenerActivity != null)
            objListenerActivity.onUpdatingDialogCancelled();
    }

}
