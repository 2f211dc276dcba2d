package com.daldedor.radioapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.Alarm;
import com.daldedor.radioapp.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Delete alarm dialog
 * 
 * Used to confirm deletion of an alarm
 *
 */
public class DeleteAlarmDialog extends DialogFragment {
	
	/**
	 * Keys for data in the bundle
	 */
	private static final String KEY_ALARM = "com.daldedor.radioapp.dialog.DeleteAlarmDialog.alarm";
	
	@Override
	public void onCreate( Bundle objSavedInstanceState ) {
		super.onCreate( objSavedInstanceState );
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialogTheme);
    }

	/**
	 * create a new instance of the DeleteAlarmDialog dialog for the specified alarm data
	 *
	 * @param objAlarm Alarm object
	 * @return the new instance of the DeleteAlarmDialog
	 */
    public static DeleteAlarmDialog newInstance( Alarm objAlarm ) {
		// define the dialogue bundle
		Bundle objBundle = new Bundle();
		objBundle.putParcelable( KEY_ALARM, objAlarm );
		DeleteAlarmDialog objDialog = new DeleteAlarmDialog();
		objDialog.setArguments( objBundle );
        return objDialog;
    }

    /* (non-Javadoc)
     * 
     * When an alert is deleted from the list of alarms, prompt for confirmation first
     * 
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
	@NonNull
	@Override
    public Dialog onCreateDialog(Bundle objSavedInstanceStateBundle){
    	
    	// A missing or null argument leads to the "not found" dialog below instead of a delete
    	// prompt.
    	final Alarm objAlarm = getArguments().getParcelable( KEY_ALARM );
    	
		AlertDialog objDialog;
		
		// alarm found
		if ( objAlarm != null ) {
	        // The quoted '#' is a literal placeholder for the day's ordinal text. Locale.UK fixes
	        // English day names and AM/PM.
	        final SimpleDateFormat objTimeDateFormat = new SimpleDateFormat("EEEE d'#,' h:mm a", Locale.UK);
	        
	        // format the alarm date, replacing the placeholder with the day's ordinal suffix
	        String strDate = objTimeDateFormat.format( objAlarm.dtAbsolute );
			// getDate() is the day of the month, in the same default time zone the formatter uses,
			// so the ordinal matches the printed day.
			strDate = strDate.replace("#", StringFunctions.getOrdinalForInt( objAlarm.dtAbsolute.getDate() ) );
	
	        objDialog = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_menu_help)
				.setPositiveButton( R.string.button_yes, new DialogInterface.OnClickListener() {
					
					/* (non-Javadoc)
					 * 
					 * This code fires when a user confirms the deletion of the alarm
					 * 
					 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// delete it
						DeleteAlarmDialogListener objListenerActivity = (DeleteAlarmDialogListener) getActivity();
						objListenerActivity.onDeleteAlarmDialogDelete( objAlarm );
					}
				})
				.setNegativeButton( R.string.button_no, null )
				.setTitle( R.string.alarm_delete_dialog_title )
				.setMessage( getResources().getString(R.string.alarm_dialog_dialog_message) + "\n\n" + strDate + ":\n\n" + objAlarm.strTitle )
				.create();
			// cancel doesn't need anything
	        
		}
		// if no alert found, show a simple alert to let user know
		else {
			objDialog = new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton( R.string.button_ok, null )
			.setTitle( R.string.alarm_delete_dialog_alarm_not_found_title )
			.setMessage( R.string.alarm_delete_dialog_alarm_not_found_message )
			.create();
		}
		
		return objDialog;
    }

	/**
	 * Only confirmation is reported back. "No" closes the dialog without a callback.
	 */
	public interface DeleteAlarmDialogListener {
        void onDeleteAlarmDialogDelete( Alarm objAlarm );
    }
	
}
