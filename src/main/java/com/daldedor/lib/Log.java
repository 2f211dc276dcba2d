/*
 * Sends log messages to Crashlytics, falling back to the platform logger when a Crashlytics call
 * throws. v and d send only the message text and swallow any failure, so nothing reaches the
 * platform log for them, while i, e and w also pass the level and tag. The exception methods set
 * up Crashlytics through Fabric, then log the message and the exception, and fall back to e when
 * sending is off or any step throws.
 */
package com.daldedor.lib;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Mirrors the normal Android log calls but posts the output to Crashlytics which will then be viewable in the Crashlytics dashboard (if logged in).
 */
public class Log {
    public static void v(String tag, String msg) {
        try {
           Crashlytics.log(msg);
       } catch (Exception e) {}
    }

    public static void d(String tag, String msg) {
        try {
           Crashlytics.log(msg);
       } catch (Exception e) {}
    }

    public static void i(String tag, String msg) {
         try {
            Crashlytics.log(android.util.Log.INFO, tag, msg);
        } catch (Exception e) {
          android.util.Log.i(tag, msg);
      }
    }

    public static void e(String tag, String msg) {
        try {
            Crashlytics.log(android.util.Log.ERROR, tag, msg);
        } catch (Exception e) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Exception e) {
        // This calls the two-argument overload, so the message takes the same
        // Crashlytics-or-platform path before the stack trace is printed.
        e(tag, msg);
        e.printStackTrace();
    }

    public static void w(String tag, String msg) {
        try {
            Crashlytics.log(android.util.Log.WARN, tag, msg);
        } catch (Exception e) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void exception(Context objContext, String strTag, Exception objException, String strErrorMessage) {
        // Sending to Crashlytics defaults to true.
        exception(objContext, strTag, objException, strErrorMessage, true);
    }

    public static void exception(Context objContext, String strTag, Exception objException, String strErrorMessage, boolean blnSendToCrashlytics) {
        boolean blnSent = false;

        if (blnSendToCrashlytics) {
            try {
                // Fabric is initialised with a Crashlytics kit on every call, before the log and
                // logException calls below.
                Fabric.with(objContext, new Crashlytics());
                Crashlytics.log(android.util.Log.ERROR, strTag, strErrorMessage);
                Crashlytics.logException(objException);
                objException.printStackTrace();

                blnSent = true;
            } catch (Exception objCrashlyticsEx) {}
        }

        // blnSent becomes true only after every Crashlytics step completes, so a throw at any step
        // routes the message to e instead.
        if (!blnSent) {
            e(strTag, strErrorMessage);
        }
    }
}
