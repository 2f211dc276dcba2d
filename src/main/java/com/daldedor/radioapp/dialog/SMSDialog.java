package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daldedor.radioapp.R;

import java.util.Locale;

/**
 * SMS dialog
 * 
 * This will show a dialog, populated with information specific to the field site
 *
 */
public class SMSDialog extends DialogFragment {
	
	/**
	 * Keys for data in the bundle
	 */
	private static final String KEY_TITLE = "com.daldedor.radioapp.dialog.SMSDialog.title";
	private static final String KEY_SMS = "com.daldedor.radioapp.dialog.SMSDialog.smsnumber";
	private static final String KEY_SMS_PREFIX = "com.daldedor.radioapp.dialog.SMSDialog.smsprefix";
	
	@Override
	public void onCreate(Bundle objSavedInstanceState) {
		super.onCreate( objSavedInstanceState );
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialogTheme);
    }

    /**
     * Create a new instance of the SMSDialog
     *
     * @param strTitle Title for dialog
     * @param strSMS SMS Destination number
     * @param strSMSPrefix SMS message prefix (typically a keyword used for directed messages to select the correct responder)
     * @return the new instance of the dialog
     */
	public static SMSDialog newInstance( String strTitle, String strSMS, String strSMSPrefix ) {
    	// define the dialogue bundle
		Bundle objBundle = new Bundle();
		objBundle.putString( KEY_TITLE, strTitle );
		objBundle.putString( KEY_SMS, strSMS );
		objBundle.putString( KEY_SMS_PREFIX, strSMSPrefix );
		SMSDialog objDialog = new SMSDialog();
		objDialog.setArguments( objBundle );
        return objDialog;
    }

    @Override 
	public View onCreateView(LayoutInflater objInflater, ViewGroup objContainer, Bundle objSavedInstanceState) { 
   	  	// get the view
		View objView = objInflater.inflate(R.layout.sms_dialog, objContainer);
		// get the dialog bundle arguments
		Bundle objArguments = getArguments();
		// get the dialog
        final Dialog objDialog = getDialog();
        // set the title
        objDialog.setTitle( objArguments.getString( KEY_TITLE ) );
        final String strSMS = objArguments.getString( KEY_SMS );
        final String strSMSPrefix = objArguments.getString( KEY_SMS_PREFIX );
		
		// define how many characters we can put in our SMS, depending on the length of the prefix
		// note we need to subtract one to add the space between the prefix and message
		final int intMaxChars = 160 - ( strSMSPrefix != null ? strSMSPrefix.length()+1 : 0 );
		// populate the character count
		final TextView objCount = (TextView) objView.findViewById(R.id.SMSCharCount);
		objCount.setText( String.format( Locale.UK, "(0/%d)", intMaxChars));
		// create final reference to the send button as referenced in afterTextChanged (so we can enable/disable it)
    	final Button objButton =(Button) objView.findViewById(R.id.SMSSend);
    	// Starts disabled because the message box starts empty.
    	objButton.setEnabled( false );
		// do the processing on the text
    	// declare reference if it is final in order to reference it in anonymous method below
		final EditText objSMSText = (EditText) objView.findViewById(R.id.SMSText);
		objSMSText.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable text) {
				// count the number of characters, flag an over-long message in red
				// and only enable the send button for a non-empty message that fits
				int intCharCount = objSMSText.getText().toString().length();
				objCount.setText( String.format( Locale.UK, "(%d/%d)", intCharCount, intMaxChars ) );
				objCount.setTextColor( intCharCount > intMaxChars ? Color.RED : Color.WHITE );
				// Sending is allowed only for 1 to intMaxChars characters. An over-long message
				// keeps its text but cannot be sent.
				objButton.setEnabled( !( intCharCount == 0 || intCharCount > intMaxChars ) );
			}
		    });
		
		Button objCancelButton = (Button) objView.findViewById( R.id.SMSCancel );
		// The cancel button is optional in the layout.
		if ( objCancelButton != null )
		{
			objCancelButton.setOnClickListener( new View.OnClickListener() {				
				@Override
				public void onClick( View v ) {
					dismiss();
				}});
		}
		objButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View objClickedView) {
				//start SMS activity
				SMSDialogListener objListenerActivity = (SMSDialogListener) getActivity();
				objListenerActivity.onSMSDialogSend( strSMS, strSMSPrefix, objSMSText.getText().toString() );
			}
		});
		return objView;
    } 
	
	/**
	 * The message is passed without the prefix. Joining the prefix, space and message is left to
	 * the listener.
	 */
	public interface SMSDialogListener {
        void onSMSDialogSend( String strSMS, String strSMSPrefix, String strMessage );
    }
}
