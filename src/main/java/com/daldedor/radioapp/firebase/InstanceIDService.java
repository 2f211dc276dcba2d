/*
 * Logs each new Firebase registration token on refresh; the token is read back from
 * FirebaseInstanceId rather than passed in.
 */
package com.daldedor.radioapp.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.daldedor.lib.Log;

public class InstanceIDService extends FirebaseInstanceIdService
{
    private static final String TAG_NAME = "firebase.InstanceIDService";

    @Override
    public void onTokenRefresh ()
    {
        String strToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG_NAME, "New Firebase token: " + strToken);
    }
}
