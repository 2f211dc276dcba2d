/*
 * Settings screen that lists the current station's transmitters and offers several on/off playback
 * preferences, notification checkboxes, a snooze duration picker and a logout button, writing each
 * change when it is made. On a fresh start the station, the chosen transmitter index and the login
 * flag come from the launching intent's extras. After recreation they come from the saved instance
 * state instead. onCreate, onRestoreInstanceState and onResume run in that order, so setupView
 * sees the restored values. setupView runs on every resume: it reads current values from one
 * shared preferences file and attaches listeners that write back to it, while the transmitter
 * choice goes to the database through DbAdapter.
 */
package com.daldedor.radioapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.crashlytics.android.Crashlytics;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.notifications.Source;
import com.daldedor.radioapp.radiocms.UsersUser;
import com.daldedor.radioapp.station.transmitter.NowPlaying;

import java.util.regex.Pattern;

import io.fabric.sdk.android.Fabric;

public class Settings extends AppCompatActivity {
    private static final String TAG_NAME = "Settings";

    /**
     * Index into objCurrentStation.arrTransmitters, used directly as the spinner position, so the
     * spinner must list transmitters in that same order.
     */
    private int intTransmitterToListenTo;
    private Station objCurrentStation;
    /**
     * Only sets the starting enabled state of the logout button, and the logout click clears it.
     */
    private boolean blnUserIsLoggedIn;

    @Override
    public void onCreate(Bundle objSavedInstanceState) {
        Fabric.with(this, new Crashlytics());
        super.onCreate(objSavedInstanceState);

        // Only on first creation; after recreation the fields are filled by
        // onRestoreInstanceState, which runs before onResume calls setupView.
        if (objSavedInstanceState == null) {
            loadFromBundle();
        }

        this.setContentView(R.layout.settings);
        // Runs once per creation rather than on every resume like setupView.
        populateNotificationCheckboxes();
        UKRDRadioAppHome.setupActionBar(this, R.drawable.ic_settings_white_36dp, R.string.settings_title_bar);
    }

    private void populateNotificationCheckboxes() {
        LinearLayout objCheckboxes = (LinearLayout) findViewById(R.id.settingsNotificationsCheckboxes);
        // A layout without this container simply gets no notification checkboxes.
        if (objCheckboxes != null) {
            Source.generateCheckboxes(this, objCheckboxes);
        }
    }

    /**
     * @param objOutStateBundle Bundle containing the state to be saved
     */
    @Override
    protected void onSaveInstanceState(Bundle objOutStateBundle) {
        // These keys must match the ones read in loadFromBundle and onRestoreInstanceState.
        objOutStateBundle.putParcelable("currentStation", objCurrentStation);
        objOutStateBundle.putInt("transmitter", intTransmitterToListenTo);
        objOutStateBundle.putBoolean("userLoggedIn", blnUserIsLoggedIn);
        super.onSaveInstanceState(objOutStateBundle);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle objSavedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(objSavedInstanceState);

        // Restore the state information
        this.objCurrentStation = objSavedInstanceState.getParcelable("currentStation");
        // getInt returns 0 when the key is absent, which selects the first transmitter.
        this.intTransmitterToListenTo = objSavedInstanceState.getInt("transmitter");
        this.blnUserIsLoggedIn = objSavedInstanceState.getBoolean("userLoggedIn");
    }

    private void loadFromBundle() {
        Intent objIntent = this.getIntent();
        Bundle objBundle = objIntent.getExtras();
        if (objBundle != null) {
            // The generic get is cast, so the extra must have been stored as a Station; without it
            // the field stays null and setupView's work fails inside its catch blocks.
            this.objCurrentStation = (Station) objBundle.get("currentStation");
            // Absent keys yield 0 and false, and with no extras bundle at all the fields keep
            // their defaults: null station, first transmitter, logged out.
            this.intTransmitterToListenTo = objBundle.getInt("transmitter");
            this.blnUserIsLoggedIn = objBundle.getBoolean("userLoggedIn");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume so the widgets show the preference values as they are now.
        this.setupView();
    }
    
    private void setupView() {
        // The same preferences file is used by every listener below, captured as final for the
        // anonymous classes.
        final SharedPreferences objSharedPreferences = this.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);

        try {
            // Populate Transmitters Spinner
            final Spinner objTransmitters = (Spinner) findViewById(R.id.ddlSettingsTransmitter);
            // Posted to the spinner's message queue, so this code runs later on the UI thread,
            // outside the outer try; that is why it has its own catch.
            objTransmitters.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String[] arrTransmitters = new String[objCurrentStation.arrTransmitters.size()];

                        for (int i = 0; i < objCurrentStation.arrTransmitters.size(); i++) {
                            // Strips the station name from a transmitter name of the form "Name
                            // (Area)", leaving only the text in brackets. The name is quoted, so
                            // regex characters in it match literally. Example: with station
                            // "Station A", "Station A (North)" becomes "North", while "Other
                            // (North)" is left unchanged.
                            arrTransmitters[i] = objCurrentStation.arrTransmitters.get(i).strName.replaceAll("(?m)^" + Pattern.quote(String.valueOf(objCurrentStation.strName)) + " \\((.*?)\\)$", "$1");
                        }

                        ArrayAdapter<String> objAdapter = new ArrayAdapter<>(Settings.this, android.R.layout.simple_spinner_item, arrTransmitters);
                        objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
                        objTransmitters.setAdapter(objAdapter);
                        objAdapter.notifyDataSetChanged();

                        // The selection is applied before any listener is attached, so restoring
                        // the saved transmitter goes through no listener.
                        objTransmitters.setSelection(intTransmitterToListenTo);

                        // The listener is attached in a separate post, after the adapter and
                        // initial selection are in place.
                        objTransmitters.post(new Runnable() {
                            @Override
                            public void run() {
                                objTransmitters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> objParent, View objSelectedView, int intPosition, long intID) {
                                        // Make new DB connection, store the selected transmitter
                                        DbAdapter objDbAdapter = new DbAdapter(Settings.this);
                                        objDbAdapter.open();
                                        // Saved per station ID, with the spinner position used as
                                        // the transmitter index.
                                        objDbAdapter.setStationTransmitter(objCurrentStation.strID, intPosition);
                                        objDbAdapter.close();
                                        // Kept, so a resume or a recreation selects it again
                                        intTransmitterToListenTo = intPosition;
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> objParent) {
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG_NAME, "Exception populating transmitters for the settings dialog");
                        e.printStackTrace();
                    }
                }
            });
    
            // Always use high bit-rate streams checkbox            
            final Switch objHighQuality = (Switch) findViewById(R.id.chkSettingsAlwaysUseHighBitRate);
            // Defaults differ: false here and for external Listen Again playback, true for
            // autoplay and for stopping on unplug.
            objHighQuality.setChecked(objSharedPreferences.getBoolean("alwaysUseHighQualityStreams", false));
            objHighQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton objCheckbox, boolean blnIsChecked) {
                    SharedPreferences.Editor objEditor = objSharedPreferences.edit();
                    objEditor.putBoolean("alwaysUseHighQualityStreams", blnIsChecked);
                    // apply writes in the background, so toggling does not block the UI thread.
                    objEditor.apply();
                }
            });

            // Autoplay checkbox
            final Switch objAutoPlayCheckbox = (Switch) findViewById(R.id.chkSettingsAutplay);
            // Unlike the high-quality switch, this switch and the next two are null-checked, so a
            // layout without them still gets the rest of the setup.
            if (objAutoPlayCheckbox != null) {
                objAutoPlayCheckbox.setChecked(objSharedPreferences.getBoolean("com.daldedor.radioapp.autoPlay", true));
                objAutoPlayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton objCheckbox, boolean blnIsChecked) {
                        SharedPreferences.Editor objEditor = objSharedPreferences.edit();
                        objEditor.putBoolean("com.daldedor.radioapp.autoPlay", blnIsChecked);
                        objEditor.apply();
                    }
                });
            }

            // Stop when headphones are unplugged checkbox
            final Switch objHeadphonesCheckbox = (Switch) findViewById(R.id.chkSettingsStopWhenHeadphonesUnplugged);
            if (objHeadphonesCheckbox != null) {
                objHeadphonesCheckbox.setChecked(objSharedPreferences.getBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", true));
                objHeadphonesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton objCheckbox, boolean blnIsChecked) {
                        SharedPreferences.Editor objEditor = objSharedPreferences.edit();
                        objEditor.putBoolean("com.daldedor.radioapp.stopWhenHeadphonesUnplugged", blnIsChecked);
                        objEditor.apply();
                    }
                });
            }

            // Listen Again items play in external app checkbox
            final Switch objListenAgainExternalPlayer = (Switch) findViewById(R.id.chkSettingsPlayListenAgainItemsExternally);
            if (objListenAgainExternalPlayer != null) {
                objListenAgainExternalPlayer.setChecked(objSharedPreferences.getBoolean("com.daldedor.radioapp.listenagain.useexternalapp", false));
                objListenAgainExternalPlayer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton objCheckbox, boolean blnIsChecked) {
                        SharedPreferences.Editor objEditor = objSharedPreferences.edit();
                        objEditor.putBoolean("com.daldedor.radioapp.listenagain.useexternalapp", blnIsChecked);
                        objEditor.apply();
                    }
                });
            }

            // The first transmitter's now-playing type decides for the whole station: any type
            // other than the socket-server one, compared case-insensitively, hides the
            // notification section.
            if (!this.objCurrentStation.arrTransmitters.get(0).objNowPlaying.strType.equalsIgnoreCase(NowPlaying.TYPE_SOCKETSERVER)) {
                // Station doesn't provide push notifications, so hide the checkboxes
                LinearLayout objNotifications = (LinearLayout) findViewById(R.id.settingsNotifications);
                if (objNotifications != null) {
                    objNotifications.setVisibility(View.GONE);
                }
            }

            // Snooze duration listener
            final Spinner objSnoozeDuration = (Spinner) findViewById(R.id.ddlSettingsSnoozeDuration);

            // The mapping code below treats positions 0 to 14 as values 1 to 15, and each later
            // position as 5 more, starting at 20.
            ArrayAdapter<CharSequence> objSnoozeDurationAdapter = ArrayAdapter.createFromResource(this, R.array.settings_snooze_durations, android.R.layout.simple_spinner_item);  
            objSnoozeDurationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
            objSnoozeDuration.setAdapter(objSnoozeDurationAdapter);

            // Defaults to 10, which becomes position 9.
            int intSelection = this.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE).getInt("com.daldedor.radioapp.snooze_duration", 10);

            // This is the inverse of the listener's mapping. A stored 20 gives 12 + 4 = 16, which
            // is position 15, and 30 gives position 17. Integer division rounds values that are
            // not multiples of 5 down, so 22 also lands on position 15.
            if (intSelection > 15) {
                // Above 15 the entries go up in steps of 5
                intSelection = 12 + (intSelection / 5);
            }
            objSnoozeDuration.setSelection(intSelection - 1);
            
            objSnoozeDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> objParent, View objView, int intPosition, long intId) {
                    SharedPreferences.Editor objEditor = objSharedPreferences.edit();

                    int intDuration = intPosition + 1;
                    // Position 15 gives duration 16, which is saved as 20; position 16 is saved as
                    // 25, and each later position adds 5.
                    if (intDuration > 15) {
                        // Actually 5 * (position - 11), but position is zero-based rather than one-based
                        intDuration = 5 * (intDuration - 12);
                    }
                    objEditor.putInt("com.daldedor.radioapp.snooze_duration", intDuration);
                    objEditor.apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Logout
            Button objLogout = (Button) findViewById(R.id.cmdSettingsUserLogout);
            // The login flag sets only the starting state; after a click the button stays disabled
            // until the flag arrives true again from extras or saved state.
            objLogout.setEnabled(this.blnUserIsLoggedIn);
            objLogout.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View objLogout) {
                                                 // Clearing the field as well means
                                                 // onSaveInstanceState keeps the logged-out state
                                                 // across recreation.
                                                 blnUserIsLoggedIn = false;
                                                 objLogout.setEnabled(false);
                                                 SharedPreferences.Editor objEditor = objSharedPreferences.edit();
                                                 // Removes the stored cookie entry from this
                                                 // preferences file before
                                                 // UsersUser.clearSharedPreferences is called with
                                                 // this activity.
                                                 objEditor.remove("com.daldedor.radioapp.user_cookies");
                                                 objEditor.apply();
                                                 UsersUser.clearSharedPreferences(Settings.this);
                                             }
                                         }
            );
        }
        catch (Exception e) {
            // Any exception here ends the rest of this setup, so widgets after the failing step
            // get no listeners.
            Log.e(TAG_NAME, "Exception populating view:");
            e.printStackTrace();
        }
    }
}
