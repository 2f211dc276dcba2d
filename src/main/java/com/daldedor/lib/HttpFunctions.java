package com.daldedor.lib;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFunctions {
    private static final String TAG_NAME = "HttpFunctions";

    /**
     * Returns an InputStream for a given URL.
     *
     * @param strURL URL to get content for.
     * @return InputStream of the HTTP response for the URL, or null on failure. Remember to close this when you're done.
     */
    public static InputStream getInputStreamForUrl(String strURL) {
        // This stays null for a null or empty URL, for any status other than 200 or 301/302/303,
        // and on any exception.
        InputStream objInputStream = null;

        try {
            if (strURL != null && !strURL.isEmpty()) {
                URL objURL = new URL(strURL);
                // This is a static setting, so it applies to every HttpURLConnection in the
                // process, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                HttpURLConnection objURLConnection = (HttpURLConnection) objURL.openConnection();
                // Connect and read each get 5 seconds.
                objURLConnection.setConnectTimeout(5000);
                objURLConnection.setReadTimeout(5000);

                // HttpURLConnection does not follow redirects that change protocol, such as http
                // to https, so those 3xx responses reach this switch and are followed by hand.
                switch (objURLConnection.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        // Get the InputStream
                        objInputStream = new BufferedInputStream(objURLConnection.getInputStream());
                        break;
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        //redirect to the specified location
                        objInputStream = getInputStreamForUrl(objURLConnection.getHeaderField("Location"));
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception thrown getting InputStream for URL: " + e.toString());
            e.printStackTrace();
        }

        return objInputStream;
    }

    /**
     * Read an InputStream and write to file.
     *
     * @param objInputStream InputStream to read from.
     * @param strFileName Name of the file to write to. Will be saved into the files folder.
     * @param objContext Context.
     * @throws IOException
     */
    public static void writeInputStreamToFile(InputStream objInputStream, String strFileName, Context objContext) throws IOException {
        // The reader uses the platform default charset.
        BufferedReader objBReader = new BufferedReader(new InputStreamReader(objInputStream));
        char[] arrBuffer = new char[8192];
        int intRead;

        //Open the output stream (write mode, not append)
        FileOutputStream objFOS = objContext.openFileOutput(strFileName, Context.MODE_PRIVATE);
        BufferedWriter objBufferedWriter = new BufferedWriter(new OutputStreamWriter(objFOS));

        // The text is copied as it is, line terminators included.
        try {
            while ((intRead = objBReader.read(arrBuffer)) >= 0) {
                objBufferedWriter.write(arrBuffer, 0, intRead);
            }
        } finally {
            //Close reader streams
            objBReader.close();
            // The caller's stream is closed here, so it cannot be reused afterwards.
            objInputStream.close();
            //Close opened streams
            objBufferedWriter.close();
            objFOS.close();
        }
    }
}
