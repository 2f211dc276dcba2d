package com.daldedor.radioapp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;

/**
 * Activity class returned by the "info" tab
 */
public class Info extends AppCompatActivity {
    private Station objCurrentStation;

    @Override
    public void onCreate(Bundle objSavedInstanceState) {
        // initialise with Crashlytics
        Fabric.with(this, new Crashlytics());

        super.onCreate(objSavedInstanceState);

        // restore currently selected station, which can be resynced with UI when resumed
        if (objSavedInstanceState == null) {
            // Only on a fresh start. After recreation, onRestoreInstanceState supplies the
            // station, and it runs before onResume, so populateView still sees it.
            this.loadFromBundle();
        }

        UKRDRadioAppHome.setupActionBar(this, R.drawable.ic_info_white_36dp, R.string.info_title_bar);

        // set view
        setContentView(R.layout.info);
    }

    @Override
    protected void onSaveInstanceState(Bundle objOutStateBundle) {
        // state of selected station must be saved to allow orientation changes
        objOutStateBundle.putParcelable("currentStation", objCurrentStation);

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(objOutStateBundle);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle objSavedInstanceState) {
        // call superclass to restore any view hierarchy
        super.onRestoreInstanceState(objSavedInstanceState);

        // restore instance state from Bundle
        this.objCurrentStation = objSavedInstanceState.getParcelable("currentStation");
    }

    private void loadFromBundle() {
        Bundle objBundle = this.getIntent().getExtras();
        if (objBundle != null) {
            objCurrentStation = (Station) objBundle.get("currentStation");
        }
    }

    @Override
    protected void onResume() {
        // call superclass
        super.onResume();

        this.populateView();
    }

    private void populateView() {
        ImageView objIcon;
        SpannableStringBuilder strCopyright;

        if (objCurrentStation != null) {
            // set icon image (small)
            objIcon = (ImageView) findViewById(R.id.infoStationLogo);
            objCurrentStation.setIconImage(this, objIcon);

            if (objCurrentStation.strInfo != null) {
                TextView objInfoForStation = (TextView) findViewById(R.id.txtInfoForStation);
                // The trailing newline leaves a gap between the station info and whatever follows
                // it.
                objInfoForStation.setText(new SpannableStringBuilder(objCurrentStation.strInfo).append("\n"));
            }
        }

        // rest of copyright message
        strCopyright = new SpannableStringBuilder(getText(R.string.info_supplier));
        // Produces a year range. In 2024 the text reads " 2011 - 2024", while in 2011 it is just "
        // 2011".
        strCopyright.append(" 2011");

        // get current year and convert to string
        int intYear = Calendar.getInstance().get(Calendar.YEAR);
        if (intYear != 2011) {
            strCopyright.append(" - ").append(Integer.toString(intYear));
        }

        // work out current version number
        try {
            // If the package lookup fails, the version line is left out and the rest of the text
            // is still shown.
            strCopyright.append("\n\nVersion: ").append(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException objException) {
            // do nothing
        }

        // set text of copyright text view
        TextView objCopyrightText = (TextView) findViewById(R.id.txtInfoCopyright);
        objCopyrightText.setText(strCopyright);
    }

}
