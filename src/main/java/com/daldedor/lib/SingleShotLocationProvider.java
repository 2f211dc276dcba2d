/*
 * Requests a single location fix and hands it to a callback. The network provider at coarse
 * accuracy is tried first, and it is used only when that provider is enabled and the app holds
 * coarse location permission. Otherwise GPS at fine accuracy is tried, and it needs both GPS
 * enabled and fine location permission. When neither condition holds, or setup throws, no request
 * is made and the callback is never called.
 */
package com.daldedor.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class SingleShotLocationProvider {
    public interface LocationCallback {
        void onNewLocationAvailable(Location objLocation);
    }

    /**
     * Returns at once; the callback runs later, once per successful request, on the thread whose
     * Looper the request was attached to.
     */
    public static void requestSingleUpdate(
            final Context context,
            final LocationCallback callback
    ) {
        try {
            // The permission results are read before the branch, so the fine check has already run
            // even when the coarse branch is taken.
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean blnHasCoarseLocation =
                    context.getPackageManager().checkPermission(
                            "android.permission.ACCESS_COARSE_LOCATION",
                            context.getPackageName()
                    ) == PackageManager.PERMISSION_GRANTED;
            boolean blnHasFineLocation =
                    context.getPackageManager().checkPermission(
                            "android.permission.ACCESS_FINE_LOCATION",
                            context.getPackageName()
                    ) == PackageManager.PERMISSION_GRANTED;

            // Passing a Criteria rather than a provider name lets LocationManager choose a
            // provider that meets the accuracy; the enabled check above applies only to the
            // network provider.
            if (isNetworkEnabled && blnHasCoarseLocation) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);

                // A null Looper ties delivery to the calling thread's Looper, so the caller must
                // be on a thread that has one.
                locationManager.requestSingleUpdate(
                        criteria,
                        new LocationListener() {
                            @Override
                            public void onLocationChanged(Location objLocation) {
                                callback.onNewLocationAvailable(objLocation);
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                            }
                        },
                        null
                );
            } else {
                // Reached when the network provider is disabled or coarse permission is missing,
                // even if the other condition holds.
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (isGPSEnabled && blnHasFineLocation) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);

                    locationManager.requestSingleUpdate(
                            criteria,
                            new LocationListener() {
                                @Override
                                public void onLocationChanged(Location objLocation) {
                                    callback.onNewLocationAvailable(objLocation);
                                }

                                @Override
                                public void onStatusChanged(String provider, int status, Bundle extras) {
                                }

                                @Override
                                public void onProviderEnabled(String provider) {
                                }

                                @Override
                                public void onProviderDisabled(String provider) {
                                }
                            },
                            null
                    );
                }
            }
        } catch( Exception e ) {
            // Failures such as a rejected request are logged and swallowed, and the callback is
            // not invoked.
            Log.e("SingleShotLocationProvider", "Exception thrown in requestSingleUpdate" );
            e.printStackTrace();
        }
    }
}
