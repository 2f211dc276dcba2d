/*
 * Shows a dialog in which the user picks one of a station's transmitters from a spinner and saves
 * the choice. newInstance stores the station and a package name in the fragment arguments.
 * onCreateView reads the station back, shows its logo and lists its transmitter names with the
 * station-name prefix removed. On Save it passes the station and the selected index to the hosting
 * activity through TransmitterDialogListener, then dismisses the dialog.
 */
package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.regex.Pattern;

import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

public class TransmitterDialog extends DialogFragment {
	
	private static final String KEY_STATION = "com.daldedor.radioapp.dialog.TransmitterDialog.station";
	private static final String KEY_PACKAGE_NAME = "com.daldedor.radioapp.dialog.TransmitterDialog.package_name";

	@Override
    public void onCreate(Bundle objSavedInstanceState) {
        super.onCreate(objSavedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialogTheme);
    }
	
	/**
	 * Arguments go in a Bundle so the framework can restore them when it recreates the fragment.
	 */
	public static TransmitterDialog newInstance(Station objCurrentStation, String strPackageName) {
		Bundle objBundle = new Bundle();
		objBundle.putParcelable(KEY_STATION, objCurrentStation);
		objBundle.putString(KEY_PACKAGE_NAME, strPackageName);
		TransmitterDialog objDialog = new TransmitterDialog();
		objDialog.setArguments(objBundle);
		return objDialog;
	}
	
    @Override
    public View onCreateView(LayoutInflater objInflater, ViewGroup objContainer, Bundle objSavedInstanceState) {
    	final Bundle objArguments = getArguments();
    	final Dialog objDialog = getDialog();
    	
    	View objView = objInflater.inflate(R.layout.transmitter_dialog, objContainer);
    	objDialog.setTitle(R.string.transmitter_dialog_title);
    	
		final Station objStation = objArguments.getParcelable(KEY_STATION);
		// With no station in the arguments, the bare layout is returned with an empty spinner and
		// no Save handler.
		if (objStation != null) {
			ImageView objStationLogo = (ImageView)objView.findViewById(R.id.transmitterDialogStationLogo);
			objStation.setIconImage(objInflater.getContext(), objStationLogo);
			
			final Spinner objTransmittersList = (Spinner)objView.findViewById(R.id.transmitterDialogTransmittersList);
			// Labels are built in the same order as arrTransmitters, so a spinner position is also
			// an index into the station's transmitter list.
			String[] arrTransmitters = new String[objStation.arrTransmitters.size()];
			// For a station named Radio One, the transmitter Radio One (North) becomes North, and
			// any name not in that exact form is kept whole. Pattern.quote makes any special
			// characters in the station name match literally.
			for (int i = 0; i < objStation.arrTransmitters.size(); i++) {
				// "Station Name (Location)" becomes "Location"
				arrTransmitters[i] = objStation.arrTransmitters.get(i).strName.replaceAll("(?m)^" + Pattern.quote(objStation.strName) + " \\((.*?)\\)$", "$1");
			}
			// The platform's simple spinner layouts are used both for the closed item and for the
			// drop-down rows.
			ArrayAdapter<String> objAdapter = new ArrayAdapter<String>(objView.getContext(), android.R.layout.simple_spinner_item, arrTransmitters);
			objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			objTransmittersList.setAdapter(objAdapter);
			objAdapter.notifyDataSetChanged();
			
			Button objSave = (Button)objView.findViewById(R.id.transmitterDialogSave);
			objSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The hosting activity must implement TransmitterDialogListener, because the
					// cast is unchecked and its result is used without a null check. If the
					// transmitter list is empty, nothing is selected and the index passed is
					// Spinner's INVALID_POSITION (-1).
					TransmitterDialogListener objListenerActivity = (TransmitterDialogListener)getActivity();
					objListenerActivity.onTransmitterDialogSave(objStation, objTransmittersList.getSelectedItemPosition());
					// The dialog closes only after the listener returns, and any exception thrown
					// by dismiss is ignored.
					try {
						objDialog.dismiss();
					} catch (Exception e) {
					}
				}
            });
		}
        
        return objView;
    }
    
    public interface TransmitterDialogListener {
        public void onTransmitterDialogSave(Station objStation, int intSelectedPosition);
    }
}
