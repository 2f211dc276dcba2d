package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.daldedor.lib.Log;
import com.daldedor.lib.StringFunctions;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.station.Transmitter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Lets the user pick one of the station's transmitters and suggests one from a location lookup.
 * The host Activity must implement TransmitterLocationDialogListener, because both buttons cast
 * getActivity() to it.
 */
public class TransmitterLocationDialog extends DialogFragment
{
    private static final String TAG_NAME             = "TransmitterLocationDialog";
    private static final String KEY_STATION          = "com.daldedor.radioapp.dialog.TransmitterLocationDialog.station";
    private static final String KEY_PACKAGE_NAME     = "com.daldedor.radioapp.dialog.TransmitterLocationDialog.package_name";
    private static final String KEY_LAST_LOCATION    = "com.daldedor.radioapp.dialog.TransmitterLocationDialog.last_location";

    private Station  objStation;
    private View     objView;
    private Location objLocation;
    /**
     * Index into objStation.arrTransmitters, not a spinner position. It stays -1 until a lookup
     * finds a match, and the suggestion button passes it on unchanged.
     */
    private int      intSuggestedTransmitterPosition = -1;
    /**
     * Once true, later lookups no longer move the spinner, so a suggestion arriving late cannot
     * replace the user's own choice.
     */
    private boolean  blnTransmitterSpinnerTouched    = false;
    /**
     * When true, the first transmitter is left out of the spinner. Spinner position p then means
     * arrTransmitters index p + 1, and every conversion must apply this offset.
     */
    private boolean  blnSkipFirst;



    /**
     * Everything is kept in the arguments Bundle so a recreated fragment gets the same station and
     * location.
     */
    public static TransmitterLocationDialog newInstance(Station objCurrentStation, String strPackageName, Location objLastLocation)
    {
        Bundle objBundle = new Bundle();
        objBundle.putParcelable(KEY_STATION, objCurrentStation);
        objBundle.putString(KEY_PACKAGE_NAME, strPackageName);
        objBundle.putParcelable(KEY_LAST_LOCATION, objLastLocation);
        TransmitterLocationDialog objDialog = new TransmitterLocationDialog();
        objDialog.setArguments(objBundle);
        return(objDialog);
    }

    /**
     * intSelectedTransmitter is an index into objStation.arrTransmitters, with any spinner offset
     * already removed.
     */
    public interface TransmitterLocationDialogListener
    {
        void onTransmitterLocationDialogSave(Station objStation, int intSelectedTransmitter);
    }


    @Override
    public void onCreate(Bundle objSavedInstanceState)
    {
        super.onCreate(objSavedInstanceState);

        // Apply the default Dialog themed styling to this Dialog
        setStyle(STYLE_NORMAL, R.style.DefaultDialogTheme);
    }


    @Override
    public View onCreateView(LayoutInflater objInflater, ViewGroup objContainer, Bundle objSavedInstanceState)
    {
        Bundle objArguments = getArguments();
        final Dialog objDialog = getDialog();
        objView = objInflater.inflate(R.layout.transmitterlocation_dialog, objContainer);

        objDialog.setTitle(R.string.transmitter_dialog_title);

        objStation = objArguments.getParcelable(KEY_STATION);

        // Without a station nothing else is set up: no lookup, an empty spinner and no button
        // listeners.
        if(objStation == null) return(objView);

        // May be null. The lookup then does nothing until locationUpdated() supplies a location.
        objLocation = objArguments.getParcelable(KEY_LAST_LOCATION);

        // Asynchronously get the suggested location
        getTransmitterLocationForLocation();

        // Fetch the station logo
        ImageView objStationLogo = (ImageView) objView.findViewById(R.id.transmitterDialogStationLogo);
        objStation.setIconImage(objInflater.getContext(), objStationLogo);

        // Populate the spinner
        blnSkipFirst = objStation.strName.equalsIgnoreCase("My Music Radio");
        // For example, 5 transmitters with blnSkipFirst set gives 4 entries, and transmitter i
        // goes to slot i - 1.
        String[] arrTransmitters = new String[objStation.arrTransmitters.size() - (blnSkipFirst ? 1 : 0)];
        for(int i = (blnSkipFirst ? 1 : 0); i < objStation.arrTransmitters.size(); i++)
            arrTransmitters[i - (blnSkipFirst ? 1 : 0)] = objStation.arrTransmitters.get(i).strName.replaceAll("(?m)^" + Pattern.quote(objStation.strName) + " \\((.*?)\\)$", "$1");
        final Spinner objTransmittersList = (Spinner) objView.findViewById(R.id.transmitterDialogTransmittersList);
        ArrayAdapter<String>objAdapter  = new ArrayAdapter<>(objView.getContext(), android.R.layout.simple_spinner_item, arrTransmitters);
        objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        objTransmittersList.setAdapter(objAdapter);
        objAdapter.notifyDataSetChanged();

        objTransmittersList.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Set flag to indicate that this drop-down has been touched
                blnTransmitterSpinnerTouched = true;

                // Return to allow the event to flow on to the rest of the app
                return(false);
            }
        });

        // Listen for a click on the suggested transmitter
        Button objUseSuggestion = (Button) objView.findViewById(R.id.cmdUseTransmitterSuggestedForLocation);
        objUseSuggestion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View objView)
            {
                TransmitterLocationDialogListener objListenerActivity = (TransmitterLocationDialogListener) getActivity();
                // No offset is applied because the suggestion is already an arrTransmitters index.
                objListenerActivity.onTransmitterLocationDialogSave(objStation, intSuggestedTransmitterPosition);
                try
                {
                    objDialog.dismiss();
                }
                catch(Exception e)
                {
                    // Don't care about the Exception, it will probably be because the Dialog has already been dismissed
                }
            }
        });

        // Listen for a click on the Save button to save the selected transmitter
        Button objSave = (Button) objView.findViewById(R.id.transmitterDialogSave);
        objSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View objView)
            {
                TransmitterLocationDialogListener objListenerActivity = (TransmitterLocationDialogListener) getActivity();
                // Converts the spinner position back to an arrTransmitters index. For example,
                // position 0 with blnSkipFirst set gives 1.
                objListenerActivity.onTransmitterLocationDialogSave(objStation, objTransmittersList.getSelectedItemPosition() + (blnSkipFirst ? 1 : 0));
                try
                {
                    objDialog.dismiss();
                }
                catch(Exception e)
                {
                    // Don't care about the Exception, it will probably be because the Dialog has already been dismissed
                }
            }
        });

        return(objView);
    }


    /**
     * Each call starts a separate lookup. Whichever lookup finishes last sets the suggestion that
     * is displayed.
     */
    public void locationUpdated(Location objLocation)
    {
        this.objLocation = objLocation;
        getTransmitterLocationForLocation();
    }


    // The lookup runs in a static AsyncTask that only keeps a weak reference to this dialog, so the dialog isn't leaked
    private void getTransmitterLocationForLocation()
    {
        FetchTransmitterLocation objFetchTransmitterLocation = new FetchTransmitterLocation(this);
        objFetchTransmitterLocation.execute();
    }


    /**
     * Runs the lookup off the main thread and writes the match into the dialog. onPostExecute then
     * updates the views on the main thread.
     */
    private static class FetchTransmitterLocation extends AsyncTask<Void, Void, Void>
    {
        private final WeakReference<TransmitterLocationDialog> objParent;

        /**
         * Stays null when nothing matched or the request failed, which selects the "no suggestion"
         * layout.
         */
        private Transmitter objTransmitterForLocation;

        FetchTransmitterLocation(TransmitterLocationDialog objDialog)
        {
            // Maintain a weak reference to the parent to ensure that we don't leak
            this.objParent = new WeakReference<>(objDialog);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            TransmitterLocationDialog objDialog = objParent.get();

            // With no location there is nothing to look up. onPostExecute makes the same check, so
            // the please-wait layout stays as it is.
            if(objDialog == null || objDialog.objLocation == null) return(null);

            // Wrap everything in a try...catch block because (despite the checks above) if the parent has gone away,
            // some of the code in here will throw Exceptions which need to be dealt with nicely
            try
            {
                // The hash is taken over latitude and longitude joined with no separator, between
                // the fixed prefix and suffix.
                String strHash = StringFunctions.digest("YOUR_HASH_PREFIX" + objDialog.objLocation.getLatitude() + objDialog.objLocation.getLongitude() + "YOUR_HASH_SUFFIX", "MD5");
                // The postcode_api string is followed directly by the latitude, giving
                // "<base><lat>/<lon>/<hash>/". For example, 51.5 and -0.12 give
                // "<base>51.5/-0.12/<hash>/".
                URL objUrl = new URL(objDialog.getResources().getString(R.string.postcode_api) + objDialog.objLocation.getLatitude() + "/" + objDialog.objLocation.getLongitude() + "/" + strHash + "/");

                HttpURLConnection objHUC = (HttpURLConnection) objUrl.openConnection();

                // Ensure that we don't wait for an awfully long time if something goes wrong
                objHUC.setConnectTimeout(5000);
                objHUC.setReadTimeout(10000);


                objHUC.connect();

                InputStream objIn = objHUC.getInputStream();
                BufferedReader objReader = new BufferedReader(new InputStreamReader(objIn));
                String strLine;
                // Lines are joined without newlines, which does not change how the JSON parses.
                String strResult = "";
                try
                {
                    while((strLine = objReader.readLine()) != null) strResult += strLine;
                }
                finally
                {
                    objReader.close();
                }

                JSONObject objJSON = new JSONObject(strResult);

                // The "area" object's key names are compared with the transmitters' location
                // names. Its values are never read.
                JSONObject objArea = objJSON.optJSONObject("area");
                boolean blnTransmitterFoundForArea = false;
                if(objArea != null)
                {
                    // Check for transmitter by area name
                    for_area:
                    for(Iterator<String> i = objArea.keys(); i.hasNext(); )
                    {
                        String strArea = i.next();
                        // Counts over the full list, including any skipped first transmitter, so
                        // the result is an arrTransmitters index. A skipped first transmitter is
                        // never suggested, as the spinner does not list it.
                        int intTransmitterPosition = 0;
                        for(Transmitter objTransmitter : objDialog.objStation.arrTransmitters)
                        {
                            for(String strLocation : objTransmitter.arrLocations)
                                if(strLocation.equalsIgnoreCase(strArea) && intTransmitterPosition >= (objDialog.blnSkipFirst ? 1 : 0))
                                {
                                    objTransmitterForLocation = objTransmitter;
                                    objDialog.intSuggestedTransmitterPosition = intTransmitterPosition;
                                    blnTransmitterFoundForArea = true;
                                    break for_area;
                                }
                            intTransmitterPosition ++;
                        }
                    }
                }

                // The county is tried only when no area matched. An empty or missing county leaves
                // the result as "no match".
                if(!blnTransmitterFoundForArea)
                {
                    // Check for a transmitter by county - if no transmitter is found in the area, then the county is checked
                    String strCounty = objJSON.optString("county", "");
                    if(!strCounty.isEmpty())
                    {
                        int intTransmitterPosition = 0;
                        for(Transmitter objTransmitter : objDialog.objStation.arrTransmitters)
                        {
                            for(String strLocation : objTransmitter.arrLocations)
                            {
                                if(strLocation.equalsIgnoreCase(strCounty) && intTransmitterPosition >= (objDialog.blnSkipFirst ? 1 : 0))
                                {
                                    objTransmitterForLocation = objTransmitter;
                                    objDialog.intSuggestedTransmitterPosition = intTransmitterPosition;
                                    // This break leaves only the location loop. If several
                                    // transmitters list the county, the last one wins.
                                    break;
                                }
                            }
                            intTransmitterPosition++;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.e(TAG_NAME, "Exception thrown fetching transmitter location for geographic location");
                e.printStackTrace();
            }

            return(null);
        }


        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // Wrap everything in a try...catch block because (despite the checks below) if the parent has gone away,
            // some of the code in here will throw Exceptions which need to be dealt with nicely
            try
            {
                TransmitterLocationDialog objDialog = objParent.get();

                // isAdded() guards against touching resources after the fragment has been
                // detached.
                if(objDialog == null || objDialog.objLocation == null || !objDialog.isAdded()) return;

                Button objUseSuggested = (Button) objDialog.objView.findViewById(R.id.cmdUseTransmitterSuggestedForLocation);
                LinearLayout objPleaseWait = (LinearLayout) objDialog.objView.findViewById(R.id.transmitterLocationPleaseWait);
                LinearLayout objShowSuggested = (LinearLayout) objDialog.objView.findViewById(R.id.transmitterLocationShowSuggested);
                TextView objSelectFromListInstructions = (TextView) objDialog.objView.findViewById(R.id.txtTransmitterLocationSelectFromListInstructions);
                Spinner objTransmitterDropDownList = (Spinner) objDialog.objView.findViewById(R.id.transmitterDialogTransmittersList);

                if(objTransmitterForLocation != null)
                {
                    // Uses the full transmitter name, not the shortened spinner label.
                    if(objUseSuggested != null) objUseSuggested.setText(objDialog.getResources().getText(R.string.transmitterlocation_dialog_choosesuggestedprefix) + " " + objTransmitterForLocation.strName);
                    if(objPleaseWait != null) objPleaseWait.setVisibility(View.GONE);
                    if(objShowSuggested != null) objShowSuggested.setVisibility(View.VISIBLE);
                    if(objSelectFromListInstructions != null) objSelectFromListInstructions.setText(R.string.transmitterlocation_dialog_instructions2);
                    // Only set the dropdown list selection (to the suggested transmitter) if the user hasn't already touched the dropdown
                    if(objTransmitterDropDownList != null && !objDialog.blnTransmitterSpinnerTouched) objTransmitterDropDownList.setSelection(objDialog.intSuggestedTransmitterPosition - (objDialog.blnSkipFirst ? 1 : 0), true);
                }
                else
                {
                    // No suggested transmitter for this location - don't display the suggestion buttons/text
                    if(objPleaseWait != null) objPleaseWait.setVisibility(View.GONE);
                    if(objShowSuggested != null) objShowSuggested.setVisibility(View.GONE);
                    if(objSelectFromListInstructions != null) objSelectFromListInstructions.setText(R.string.transmitterlocation_dialog_no_suggested_location);
                }
            }
            catch(Exception e)
            {
                Log.e(TAG_NAME, "Exception thrown updating transmitter location dialog with suggested location information");
                e.printStackTrace();
            }
        }
    }

}
