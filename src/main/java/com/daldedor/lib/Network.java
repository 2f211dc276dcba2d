/*
 * Reports the device's connection type as wifi, mobile or none, both on demand and as delayed
 * change notifications. Installing a listener registers a connectivity broadcast receiver on the
 * stored Context. Each broadcast recomputes the type through the static wifi and mobile checks and
 * stores it in intLastConnectionType. When the type changes, a runnable is posted to a Handler and
 * calls the listener a second later with the value current at that moment. The static isConnected
 * helpers query ConnectivityManager directly, and from Lollipop on they scan every network instead
 * of asking by type.
 */
package com.daldedor.lib;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

public class Network {
    public static final String TAG_NAME = "com.daldedor.lib.Network";

    /**
     * The receiver and getConnectionType only ever produce 0, 1 or 2; -1 only marks that no
     * broadcast has been handled since the receiver was registered.
     */
    public static final int CONNECTION_TYPE_NOT_YET_DETECTED = -1;
    public static final int CONNECTION_TYPE_NO_CONNECTION = 0;
    public static final int CONNECTION_TYPE_MOBILE = 1;
    public static final int CONNECTION_TYPE_WIFI = 2;

    /**
     * Each Network instance keeps its own. It is NOT_YET_DETECTED whenever a receiver is
     * registered, so the first broadcast that receiver gets always counts as a change.
     */
    private int intLastConnectionType = CONNECTION_TYPE_NOT_YET_DETECTED;

    private Context objContext;
    private BroadcastReceiver objBroadcastReceiver;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs
     * this Network, and that thread must have one.
     */
    private Handler objHandler = new Handler();
    /**
     * Created on the first change and then reused, so removeCallbacks in delayedSendNetworkChange
     * can cancel a pending post of the same instance.
     */
    private StartSendNetworkChangeThread objStartSendNetworkChangeThread;
    private OnConnectionTypeChangeListener objOnConnectionTypeChangeListener = null;

    public interface OnConnectionTypeChangeListener {
        void onConnectionTypeChange(int intConnectionType);
    }

    private class StartSendNetworkChangeThread implements Runnable {
        /**
         * Reads intLastConnectionType when it runs, not when it was posted, so the listener gets
         * the newest type even if several broadcasts arrived during the delay.
         */
        public void run() {
            if( objOnConnectionTypeChangeListener != null ) {
                objOnConnectionTypeChangeListener.onConnectionTypeChange(intLastConnectionType);
            }
        }
    }

    public Network(Context objContext) {
        this.objContext = objContext;
    }

    /**
     * Only the first call registers anything; while a receiver exists, later calls are ignored,
     * including the listener they pass. To switch listeners, call
     * unsetOnConnectionTypeChangeListener first.
     */
    public void setOnConnectionTypeChangeListener( final OnConnectionTypeChangeListener objListener ) {
        Log.d(TAG_NAME,  "setOnConnectionTypeChangeListener()");

        if( objBroadcastReceiver != null ) {
            Log.d( TAG_NAME, " => Broadcast receiver already configured, skipping..." );
        } else {
            objOnConnectionTypeChangeListener = objListener;
            intLastConnectionType = CONNECTION_TYPE_NOT_YET_DETECTED;

            objBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context objContext, Intent objIntent ) {
                    // Holds the previous type so it can be compared after the new one is stored;
                    // on the first broadcast it is -1, which never equals a detected type.
                    int intCurrentConnectionType = intLastConnectionType;

                    // Wifi is tested before mobile, so when both report connected the result is
                    // WIFI.
                    if( isWifiConnected(objContext) ) {
                        intLastConnectionType = CONNECTION_TYPE_WIFI;
                    } else if( isMobileConnected(objContext) ) {
                        intLastConnectionType = CONNECTION_TYPE_MOBILE;
                    } else {
                        intLastConnectionType = CONNECTION_TYPE_NO_CONNECTION;
                    }

                    if( intCurrentConnectionType != intLastConnectionType ) {
                        // Example: changes at 0 s and 0.4 s cancel the first post, and the
                        // listener is called once, at about 1.4 s, with the second type.
                        delayedSendNetworkChange();
                        Log.d(TAG_NAME, "BroadcastReceiver, onReceive() - New connection type: " + intLastConnectionType);
                    } else {
                        Log.d(TAG_NAME, "BroadcastReceiver, onReceive() - No change to connection type: " + intLastConnectionType);
                    }
                }
            };

            IntentFilter objIntentFilter = new IntentFilter();
            objIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered without a scheduler Handler, so onReceive runs on the application's main
            // thread.
            objContext.registerReceiver( objBroadcastReceiver, objIntentFilter );
        }

    }

    /**
     * Only the receiver is released; the listener reference and any runnable already posted to
     * objHandler stay in place. A later setOnConnectionTypeChangeListener registers again and
     * resets the stored type.
     */
    public void unsetOnConnectionTypeChangeListener() {
        Log.d(TAG_NAME,  "unsetOnConnectionTypeChangeListener()");

        if( objBroadcastReceiver != null )
        {
            Log.d(TAG_NAME," => Unregistering...");

            objContext.unregisterReceiver(objBroadcastReceiver);
            objBroadcastReceiver = null;
        }
    }

    /**
     * Each call pushes the notification back by a full second, so a burst of changes yields one
     * listener call.
     */
    private void delayedSendNetworkChange() {
        if( objStartSendNetworkChangeThread != null ) {
            objHandler.removeCallbacks(objStartSendNetworkChangeThread);
        } else {
            objStartSendNetworkChangeThread = new StartSendNetworkChangeThread();
        }

        // Wait a second before notifying the listener
        objHandler.postDelayed(objStartSendNetworkChangeThread, 1000);
    }

    public int getConnectionType()
    {
        // MOBILE is the fallback. Any active network that is neither treated as absent nor fully
        // connected wifi is reported as MOBILE, and that includes wifi that is still connecting.
        int intConnectionType = Network.CONNECTION_TYPE_MOBILE;

        ConnectivityManager objCM = (ConnectivityManager)objContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo objNetInfo = objCM.getActiveNetworkInfo();
        // NO_CONNECTION when there is no active network, or when it is neither connected,
        // connecting nor available.
        if (objNetInfo == null || (!objNetInfo.isConnectedOrConnecting() && !objNetInfo.isAvailable()))
        {
            intConnectionType = Network.CONNECTION_TYPE_NO_CONNECTION;
        }
        else if( objNetInfo.getType() == ConnectivityManager.TYPE_WIFI && objNetInfo.isConnected() )
        {
            // This method reads the system state directly and neither reads nor changes
            // intLastConnectionType.
            intConnectionType = Network.CONNECTION_TYPE_WIFI;
        }

        return intConnectionType;
    }

    /**
     * Check for any and all connections
     *
     * @param objContext Context
     * @return True if network connectivity is available (mobile or wifi)
     */
    public static boolean isConnected(@NonNull Context objContext) {
        // Looks only at the active network, whatever its type, and counts only a fully connected
        // state.
        boolean blnConnected = false;

        ConnectivityManager connMgr = (ConnectivityManager) objContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            blnConnected = true;
        }

        return blnConnected;
    }

    /**
     * Check for wifi connection
     *
     * @param objContext Context
     * @return True if a wifi connection is available
     */
    public static boolean isWifiConnected(@NonNull Context objContext) {
        return isConnected(objContext, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Check for mobile or cellular connection
     *
     * @param objContext Context
     * @return True if a mobile or cellular connection is available
     */
    public static boolean isMobileConnected(@NonNull Context objContext) {
        return isConnected(objContext, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Check which kind of network is connected
     *
     * @param objContext Context
     * @param intType    ConnectivityManager.TYPE_MOBILE / TYPE_WIFI
     * @return True if a type network is connected
     */
    private static boolean isConnected(@NonNull Context objContext, int intType) {
        boolean blnConnected = false;

        ConnectivityManager connMgr = (ConnectivityManager) objContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Below API 21 the type is looked up directly; from 21 on, the scan in the
        // ConnectivityManager overload is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(intType);
            if (networkInfo != null && networkInfo.isConnected()) {
                blnConnected = true;
            }
        } else {
            blnConnected = isConnected(connMgr, intType);
        }

        return blnConnected;
    }

    /**
     * Check which type of network is connected
     *
     * @param objConnectivityManager ConnectivityManager
     * @param intType ConnectivityManager.TYPE_MOBILE / TYPE_WIFI
     * @return True if type network is connected
     */
    @TargetApi(21)
    private static boolean isConnected(@NonNull ConnectivityManager objConnectivityManager, int intType) {
        boolean blnConnected = false;

        try {
            // An empty array leaves the result false.
            android.net.Network[] networks = objConnectivityManager.getAllNetworks();
            NetworkInfo networkInfo;
            for (android.net.Network mNetwork : networks) {
                networkInfo = objConnectivityManager.getNetworkInfo(mNetwork);
                // Stops at the first network whose type matches and that is connected.
                if (networkInfo != null && networkInfo.getType() == intType && networkInfo.isConnected()) {
                    blnConnected = true;
                    break;
                }
            }
        } catch( Exception e ) {
            // Any failure during the scan is logged and reported as not connected.
            Log.e(TAG_NAME, "Exception thrown in isConnected()");
            e.printStackTrace();
        }

        return blnConnected;
    }
}
