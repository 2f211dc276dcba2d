package com.daldedor.lib;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Google {
    // The API key used for the Google URL Shortener call
    public static final String API_KEY = "YOUR_GOOGLE_API_KEY";
    private static final String TAG_NAME = "com.daldedor.lib.Google";

    /**
     * Returns a shortened URL for the one supplied using a call to the Google URL Shortener service.
     *
     * @param strLongURL The URL you want to shorten.
     * @return A string containing the shortened URL or an empty string if there was a problem.
     */
    public static String shortenURL(String strLongURL) {
        // An empty string is returned for any failure, so callers must check for "" rather than
        // null.
        String strReturn = "";

        try {
            URL objURL = new URL("https://www.googleapis.com/urlshortener/v1/url?key=" + API_KEY);
            HttpURLConnection objConnection = (HttpURLConnection) objURL.openConnection();
            objConnection.setConnectTimeout(10000);
            objConnection.setRequestProperty("Content-Type","application/json");
            // The method and headers must be set before getOutputStream(), which opens the
            // connection.
            objConnection.setRequestMethod("POST");
            objConnection.setDoOutput(true);

            OutputStream objOut = objConnection.getOutputStream();
            String strJSON = "{\"longUrl\": " + JSONObject.quote(strLongURL) + "}";
            objOut.write(strJSON.getBytes());
            objOut.close();

            // For an error status code, getInputStream() throws, and control goes to the catch
            // below.
            InputStream in = new BufferedInputStream(objConnection.getInputStream());

            BufferedReader objBReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();

            String strLine = null;
            while ((strLine = objBReader.readLine()) != null)
            {
              sb.append(strLine + "\n");
            }
            objBReader.close();
            objConnection.disconnect();

            //Extract the shortened URL from the returned JSON
            JSONObject objJSONObject = new JSONObject(sb.toString());
            // getString throws if "id" is absent, which also results in the empty string.
            strReturn = objJSONObject.getString("id");
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception raised while attempting to shorten URL");
            e.printStackTrace();
        }

        return strReturn;
    }
}
