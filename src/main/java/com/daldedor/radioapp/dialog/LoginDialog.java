package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

public class LoginDialog extends DialogFragment {
	
    /**
     * Keys for data in the bundle
     */
    private static final String KEY_STATION = "com.daldedor.radioapp.dialog.LoginDialog.station";
    private static final String KEY_PACKAGE_NAME = "com.daldedor.radioapp.dialog.LoginDialog.package_name";

    @Override
    public void onCreate(Bundle objSavedInstanceState) {
        super.onCreate(objSavedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialogTheme);
    }

    /**
     * create a new instance of the login dialog for the specified station data
     * @param objCurrentStation Current station
     * @param strPackageName Package name
     * @return the new instance of the Login dialog
     */
    public static LoginDialog newInstance( Station objCurrentStation, String strPackageName ) {
    	// define the dialogue bundle
		Bundle objBundle = new Bundle();
		objBundle.putParcelable( KEY_STATION, objCurrentStation );
		objBundle.putString( KEY_PACKAGE_NAME, strPackageName );
		LoginDialog objDialog = new LoginDialog();
		objDialog.setArguments( objBundle );
        return objDialog;
    }

    /**
     * Callback interface to be implemented by any class using this dialog fragment.
     */
    public interface LoginDialogListener {
        /**
         * True for the Yes button, false for No. Each click calls it exactly once.
         */
        void onLoginDialogSave(boolean blnYes);
    }
    
    @Override 
	public View onCreateView(final LayoutInflater objInflater, ViewGroup objContainer, Bundle objSavedInstanceState) { 
		// get the dialog bundle arguments
		Bundle objArguments = getArguments();
		// get the dialog
        final Dialog objDialog = getDialog();
        // get the view
		View objView = objInflater.inflate(R.layout.login_dialog, objContainer);
		// set the title
		objDialog.setTitle( R.string.login_dialog_title );
		// get the station data
		Station objStation = objArguments.getParcelable( KEY_STATION );
		// Assertions are disabled by default on Android, so this does not stop a null station. The
		// code below needs a non-null station.
		assert objStation != null;
		// set the station logo
        ImageView objStationLogo = (ImageView) objView.findViewById( R.id.loginDialogStationLogo );
        // The logo and second instruction views are optional in the layout. The Yes and No buttons
        // are not.
        if ( objStationLogo != null ) {
			objStation.setIconImage( objInflater.getContext(), objStationLogo );
        }
        TextView objLoginInstructions2 = (TextView)objView.findViewById( R.id.loginDialogInstructions2 );
        if ( objLoginInstructions2 != null ) {
        	// if there are any link placeholders, then replace them in the instructions
        	objLoginInstructions2.setText( objStation.replaceTemplatePlaceholders( objLoginInstructions2.getText() ) );
        }
		Button objYes = (Button)objView.findViewById( R.id.loginDialogYes );
		objYes.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View objClickedView) 
			{
				// callback to whatever class implements the interface
				LoginDialogListener objListenerActivity = (LoginDialogListener) getActivity();
				objListenerActivity.onLoginDialogSave(true);
    			try
    			{
    				objDialog.dismiss();
    			}catch(Exception e){}
			}
		} );
		Button objNo = (Button)objView.findViewById( R.id.loginDialogNo );
		objNo.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View objClickedView) 
			{
				// callback to whatever class implements the interface
				LoginDialogListener objListenerActivity = (LoginDialogListener) getActivity();
				// Same contract as the Yes button, reporting false.
				objListenerActivity.onLoginDialogSave(false);
    			try
    			{
    				objDialog.dismiss();
    			}catch(Exception e){}
			}
		} );
		return objView;
    }
}
