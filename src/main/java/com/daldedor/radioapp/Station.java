/*
 * Holds one radio station's configuration, parsed from a stations XML document, and carries it
 * between Android components as a Parcelable. updateStationXMLCacheFile downloads the hosted XML,
 * trying an ID-specific file name first and then the generic one, and following redirects. It
 * swaps the download into app-private storage only after the file parses and contains a station
 * matching this app's package. loadStations reads that cached copy, or the bundled raw resource
 * when no copy exists, and handleStations and its handle* helpers turn each station element into a
 * Station. getStationForPackage then picks the entry whose ID matches the package-name suffix,
 * while the instance methods load logos, icons and splash art through Universal Image Loader with
 * bundled drawables as fallbacks and expand text placeholders.
 */
package com.daldedor.radioapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.daldedor.lib.FileFunctions;
import com.daldedor.lib.HttpFunctions;
import com.daldedor.lib.ImageFunctions;
import com.daldedor.lib.Log;
import com.daldedor.lib.XMLFunctions;
import com.daldedor.radioapp.epg.Feed;
import com.daldedor.radioapp.epg.Programme;
import com.daldedor.radioapp.station.Carousel;
import com.daldedor.radioapp.station.Colour;
import com.daldedor.radioapp.station.Feature;
import com.daldedor.radioapp.station.Transmitter;
import com.daldedor.radioapp.station.transmitter.NowPlaying;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Station implements Parcelable {

	/**
	 * Log tag shared by every static and instance method here.
	 */
	private static String TAG_NAME = "Station";

	public String strID;
	public String strAssets;
	public String strName;
	public String strLogo;
	public String strLogoUrl;
	public String strSplash;
	public String strSplashPortraitUrl;
	public String strSplashLandscapeUrl;
	public String strIcon;
	public String strIconUrl;
	public String strIconUrlLarge;
	public String strChromecastArtworkUrl;
	public String strGoogleAnalyticsTrackingId;
	public String strURL;
	public String strListenOnlineUrl;
	public String strAndroidAppDownloadUrl;
	public String strPhone;
	public String strSMS;
	public String strSMSPrefix;
	public String strPrefix;
	public String strEmail;
	public String strEmailUrl;
	/**
	 * Set only by the presence of a nowplaying_images element; handleStations also clears
	 * blnShowCoverArtInCarousel whenever this stays false.
	 */
	public boolean blnShowCoverArt = false;
	public boolean blnShowCoverArtInCarousel = false;
	/**
	 * These lists start empty and are filled in document order by the handle* helpers or by
	 * readFromParcel.
	 */
	public ArrayList<Transmitter> arrTransmitters = new ArrayList<>();
	public ArrayList<Colour> arrColours = new ArrayList<>();
	public ArrayList<Feature> arrFeatures = new ArrayList<>();
	public ArrayList<Carousel> arrCarousels = new ArrayList<>();
	/**
	 * Not filled by anything in this class and not written to a parcel, so a Station rebuilt from
	 * a Parcel starts with an empty list here; getCurrentProgramme reads only its first entry.
	 */
	public ArrayList<Feed> arrSchedulePerDay = new ArrayList<>();
	/**
	 * These flag initialisers are the defaults used when the XML omits the matching element or
	 * button entry.
	 */
	public boolean blnAlarmWakeupSleepEnabled = true;
	public boolean blnAskForLogin = false;
	public boolean blnAskForLoginAnnoying = false;
	public boolean blnShowStationNameOnActionBar = false;
	public boolean blnShowFavouritesButton = true;
	public boolean blnShowNewsButton = false;
	public boolean blnShowScheduleButton = true;
	public boolean blnShowFeaturesButton = true;
	public boolean blnShowStationsButton = true;
	public boolean blnShowListenAgainButton = false;
	public boolean blnDisplayCarouselOnSplash = true;
	public boolean blnAskForTransmitterChoice = false;
	public boolean blnUseLocationForTransmitterChoice = false;
	public String strInfo;
	public String strEPGURL;
	public String strEPGDefaultName;
	public String strEPGDefaultDescription;
	public String strEPGWebpageURL;
	public String strNewsUrl;
	public String strNewsRssUrl;
	public String strListenAgainUrl;
	public String strListenAgainRssUrl;
	public String strAmazonAffiliateID;
	public String strTwitterHashTag;
	public String strFacebookName;
	public String strFacebookAppID;
	/**
	 * Replaced on every loaded station when the document's first node carries an "agent"
	 * attribute; it is also parcelled, so the replacement survives a round trip.
	 */
	public String strUserAgent = "App built by Example Radio - http://www.radioapp.example";
	/**
	 * Left false by the no-argument constructor, but handleStations sets it to true before
	 * parsing, so only an explicit "false" element turns it off for parsed stations.
	 */
	public boolean blnSendCrashReports;
	public boolean blnHasAlarm;
	public boolean blnDisableAutoPlay;
	public boolean blnNewsUseRss;
	public boolean blnListenAgainUseRss;
    public String strNotificationsUrl;

	/**
	 * Rebuilds a Station through the Parcel constructor, which reads fields in exactly the order
	 * writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
		public Station createFromParcel(Parcel objParcelIn) {
			return new Station(objParcelIn);
		}

		public Station[] newArray(int intSize) {
			return new Station[intSize];
		}
	};

	/**
	 * Used by handleStations; every field keeps its initialiser until the parser assigns it.
	 */
	public Station() {}

	public Station(Parcel objStationIn) {
		readFromParcel(objStationIn);
	}

	/**
	 * Picks the config file name from this app's package name: a fixed table gives some packages
	 * their own base name, and everything else uses "stations.xml". With blnTryId the final
	 * package segment is inserted before ".xml", so a package ending in ".abc" with the default
	 * base yields "stations.id.abc.xml". Any exception is logged and the name built so far is
	 * returned, which is "stations.xml" if the package lookup itself failed.
	 */
	private static String getXMLFilename(Context objContext, boolean blnTryId) {
        String strXMLFilename = "stations.xml";

		// Allow the app to choose the correct stations XML file for itself
		try {
			// Reads the package name through PackageManager; a NameNotFoundException lands in the
			// catch below and keeps the default name.
			String strAppName = objContext.getPackageManager().getPackageInfo(objContext.getPackageName(), 0).packageName;

			// Two packages share one base name; the match is case-insensitive and the first
			// matching branch wins.
			if(strAppName.equalsIgnoreCase("com.daldedor.manxradio.fm") ||
			   strAppName.equalsIgnoreCase("com.daldedor.manxradio.am"))
				strXMLFilename = "stations_manx.xml";
			else if(strAppName.equalsIgnoreCase("com.daldedor.manxradio.tt"))
				strXMLFilename = "stations_manx_tt.xml";
			else if(strAppName.equalsIgnoreCase("com.daldedor.rhemamedia"))
				strXMLFilename = "stations_rhema.xml";
			else if(strAppName.equalsIgnoreCase("com.daldedor.ucb"))
				strXMLFilename = "stations_ucb.xml";
			else if(strAppName.equalsIgnoreCase("com.daldedor.localradioday"))
				strXMLFilename = "stations_lrd.xml";
			else if(strAppName.equalsIgnoreCase("com.daldedor.juice"))
				strXMLFilename = "stations_juice.xml";
			else if(strAppName.equalsIgnoreCase("com.daldedor.encore"))
				strXMLFilename = "stations_encore.xml";
			else if(strAppName.equalsIgnoreCase("com.daldedor.mymusicradio"))
				strXMLFilename = "stations_mymusicradio.xml";

			// The ID-specific variant is only asked for on the first download attempt;
			// loadStations and the cache write always pass false.
			if(blnTryId) {
				String strId = null;
				// Captures the text after the last literal dot, e.g. "app" from "com.example.app".
				Pattern regex = Pattern.compile("\\.([^.]*)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE );
				Matcher regexMatcher = regex.matcher(strAppName);
				if(regexMatcher.find())
					strId = regexMatcher.group(1);

				if(strId != null) {
					// One package suffix does not match its station ID, so it is renamed before
					// building the file name.
					if(strId.equalsIgnoreCase("twobr"))
						strId = "2br";

					// The greedy group keeps everything before the final ".xml", so
					// "stations_x.xml" with ID "abc" becomes "stations_x.id.abc.xml".
					strXMLFilename = strXMLFilename.replaceAll("(?im)(.*)\\.xml", "$1.id."+strId+".xml");
				}
			}
		}
		catch(Exception e) {
			Log.e(TAG_NAME, "Exception fetching alternative config file name");
			e.printStackTrace();
		}

		return strXMLFilename;
	}

    /**
     * Builds the download URL by appending the file name to a fixed resources base. Two packages
     * instead get a fixed alternative URL that ignores strXMLFilename, so for them the ID-specific
     * and default attempts request the same address.
     */
    private static String getXMLUrl(Context objContext, String strXMLFilename) {

        String strXMLURL = "http://www.radioapp.example/resources/" + strXMLFilename;

        try {
			String strAppName = objContext.getPackageManager().getPackageInfo(objContext.getPackageName(), 0).packageName;

			if( strAppName.equalsIgnoreCase("com.daldedor.manxradio.fm") ||
                strAppName.equalsIgnoreCase("com.daldedor.manxradio.am"))
			{
                strXMLURL = "http://www.stationone.example/android/stations_manx.xml";
			}
		}
        catch(Exception e) {
			Log.e(TAG_NAME, "Exception fetching XML url");
			e.printStackTrace();
		}

        return strXMLURL;
    }

	/**
	 * Returns true only when a fresh copy was downloaded, validated and moved into place by
	 * FileFunctions.replaceExistingWithNew. It returns false when the server copy is not newer,
	 * when the download is invalid, and on any network or parse exception. blnOnSplash selects
	 * short timeouts so the splash screen is not held up.
	 */
	static boolean updateStationXMLCacheFile(Context objContext, boolean blnOnSplash) {
		Log.d(TAG_NAME, "updateStationXMLCacheFile()");

		try {
			Log.d(TAG_NAME, "Connecting to config file on web to check last modified etc...");

			// These two flags allow at most two attempts: first the ID-specific file, then the
			// default one.
			boolean blnTryId = true;
			boolean blnTryDefault = false;

			HttpURLConnection objHUC = null;
			String strUrl = "";
			String strXMLFilename;

			// Let's try to fetch appId specific config file, if this is not found then drop back to the default
			while (blnTryId || blnTryDefault) {

				objHUC = null;

				// Starts true so the inner loop opens at least one connection for this file name.
				boolean blnIsRedirect = true;
				strXMLFilename = getXMLFilename(objContext, blnTryId);
				strUrl = getXMLUrl(objContext, strXMLFilename);
				// Redirects are followed by hand, one connection per hop, until a response that is
				// not 301 or 302 arrives.
				while (blnIsRedirect) {
					blnIsRedirect = false;

					objHUC = (HttpURLConnection)(new URL(strUrl).openConnection());

					// Fallback identifier sent when the package or version lookup fails.
					String strAppName = "com.daldedor.unknown/0.0.0";
					try {
						PackageManager objPM = objContext.getPackageManager();
						strAppName = objPM.getPackageInfo(objContext.getPackageName(), 0).packageName + "/" + objPM.getPackageInfo(objContext.getPackageName(), 0).versionName;
					}
					catch(Exception e) {
						// Do nothing
					}
					// The server sees the package name and version name in the User-Agent header.
					objHUC.setRequestProperty("User-Agent", "Android Radio App/" + strAppName);

					// Splash calls allow 1 s to connect and 3 s to read; other calls allow 5 s and
					// 10 s.
					if(blnOnSplash) {
						objHUC.setConnectTimeout(1000);
						objHUC.setReadTimeout(3000);
					}
					else {
						objHUC.setConnectTimeout(5000);
						objHUC.setReadTimeout(10000);
					}

					objHUC.connect();

					switch (objHUC.getResponseCode()) {
						case HttpURLConnection.HTTP_MOVED_PERM:
						case HttpURLConnection.HTTP_MOVED_TEMP:
							String strLocation = objHUC.getHeaderField("Location");
							URL objBaseUrl = new URL(strUrl);
							// Resolving against the current URL handles a relative Location, so
							// "/other.xml" keeps the scheme and host of the request that was
							// redirected.
							strUrl = new URL(objBaseUrl, strLocation).toExternalForm();
							objHUC.disconnect();
							blnIsRedirect = true;
							break;
						default:
							break;
					}
				}

				Log.d(TAG_NAME, "objHUC.getResponseCode(): " + objHUC.getResponseCode());

				// Leaves the loop with the connection still open so its headers and body can be
				// read below.
				if(objHUC.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// The file exists, break out of the loop and carry on with this
					break;
				}
				// A non-200 answer closes this attempt; after the default file also fails both
				// flags are false and the loop ends.
				objHUC.disconnect();

				// The appId specific file does not exist, try the default one
				if(blnTryId) {
					blnTryId = false;
					blnTryDefault = true;
				}
				else {
					blnTryDefault = false;
				}
			}

			// Everything that follows runs only for a 200 response; other codes fall through to
			// return false.
			if(objHUC.getResponseCode() == HttpURLConnection.HTTP_OK) {

				// Stays null when the server sends no usable Last-Modified header, and a null
				// value means the download always goes ahead.
				Date objHostedXmlLastModifiedDate = null;
				try {
					String strDate = objHUC.getHeaderField("Date");
					String strLastModified = objHUC.getHeaderField("Last-Modified");

					// HTTP header date layout; Locale.UK makes the English day and month names
					// parse whatever the device locale is.
					SimpleDateFormat objHeaderDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.UK);
					if(strDate != null && !strDate.isEmpty()) {
						Date objHeaderDate = objHeaderDateFormat.parse(strDate);
						// Positive when the device clock is ahead, e.g. device 12:00:05 and server
						// Date 12:00:00 gives 5000.
						long intTimeDeltaMilliseconds = System.currentTimeMillis() - objHeaderDate.getTime();
						Log.d(TAG_NAME, " => Delta between device and server: " + intTimeDeltaMilliseconds);

						// Stores the clock offset in the app's private preferences; apply() writes
						// it asynchronously.
						SharedPreferences objSharedPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor objEditor = objSharedPreferences.edit();
						objEditor.putLong("com.daldedor.exaget.time_delta_between_device_and_server", intTimeDeltaMilliseconds);
						objEditor.apply();
					}

					if(strLastModified != null && !strLastModified.isEmpty()) {
						objHostedXmlLastModifiedDate = objHeaderDateFormat.parse(strLastModified);
						Log.d(TAG_NAME, " => Last modified date of " + strUrl + ": " + objHostedXmlLastModifiedDate.toString() + " [" +
								objHostedXmlLastModifiedDate.getTime() + "]");
					}
				} catch (Exception e) {
					// Date parse failures are logged but not fatal; they only leave the
					// last-modified date null.
					Log.exception(objContext, TAG_NAME, e, "Exception thrown getting Date from Station XML request", false);
				}

				// Get the time of the local config file, if it exists, and if it's newer then cancel this and let's use that

				File objDir = objContext.getFilesDir();
				// The cached copy is always stored under the non-ID name, which is the name
				// loadStations reads, even when the ID-specific file was downloaded.
				strXMLFilename = getXMLFilename(objContext, false);
				File objExistingXmlFile = new File(objDir, strXMLFilename);

				if(objExistingXmlFile.exists()) {
					Log.d(TAG_NAME, " => Local config file exists, last modified: [" + objExistingXmlFile.lastModified() + "]");

					// A resource flag that forces a download even when the local copy is newer.
					boolean blnAlwaysUpdate = objContext.getResources().getBoolean(R.bool.alwaysDownloadStationsXMLUpdates);

					Log.d(TAG_NAME, " => Always update: " + (blnAlwaysUpdate ? "Yes" : "No"));

					// Skips only if the server gave a Last-Modified date, the local file is
					// strictly newer and updates are not forced; e.g. local 1000 ms against server
					// 900 ms skips, while equal times download again.
					if (objHostedXmlLastModifiedDate != null && objExistingXmlFile.lastModified() > objHostedXmlLastModifiedDate.getTime() && !blnAlwaysUpdate) {
						Log.d(TAG_NAME, " => Live config file has not changed since last run, skipping");
						objHUC.disconnect();
						return false;
					}
				}

				Log.d(TAG_NAME, "Updating config file from web...");

				// Writes to a ".tmp" file first so the working cached copy is untouched until the
				// new one passes validation.
				HttpFunctions.writeInputStreamToFile(objHUC.getInputStream(), strXMLFilename + ".tmp", objContext);

				DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();

				// Set to false by each failed check below; only a true value lets the temporary
				// file replace the cache.
				boolean blnOK = true;
				try {
					FileInputStream objCachedXMLFile = objContext.openFileInput(strXMLFilename+".tmp");
					Document objXML = objBuilder.parse(objCachedXMLFile);
					objCachedXMLFile.close();
					objXML.normalize();

					// The download must contain at least one station element to count as valid.
					NodeList arrStationNodes = objXML.getElementsByTagName("station");
					if(arrStationNodes.getLength() >= 1)
						blnOK = true;
					else
						blnOK = false;

					// Test that we can actually find a station for us to use
					if(blnOK)
						if(getStationForPackage(objContext, handleStations(arrStationNodes)) != null)
							blnOK = true;
						else
							blnOK = false;
				}
				catch(Exception e) {
					// Parse and I/O errors, including NumberFormatException from numeric elements
					// in handleStations, mark the download invalid.
					Log.e(TAG_NAME, "Exception reading station config file: " + e.toString());
					e.printStackTrace();

					blnOK = false;
				}

				// If we managed to successfully parse the downloaded XML, let's cache it
				if(blnOK) {
					// Returns whatever the file swap reports, so a failed rename also yields
					// false.
					return FileFunctions.replaceExistingWithNew(strXMLFilename, strXMLFilename+".tmp", objContext);
				}
				else {
					Log.e(TAG_NAME, "Downloaded station config file is invalid, will not be used.");
				}
			}
		}
		catch(Exception e) {
			// Any exception not caught above, such as a connection timeout, a malformed URL or a
			// failed file write, ends here and the method returns false.
			Log.w(TAG_NAME, "Warning, unable to download online stations config file");
		}

		return false;
	}

	// --
	// Set the background image that will be shown on the splash screen
	// --

	void setSplashImage(Context objContext, ImageView objSplashImage) {
		// Holds the remote splash URL chosen for the current orientation.
		String strAltImageUrl;

		int intOrientation = objContext.getResources().getConfiguration().orientation;
		// Only portrait selects the portrait URL; landscape and every other orientation value use
		// the landscape URL.
		if(intOrientation == Configuration.ORIENTATION_PORTRAIT)
			strAltImageUrl = strSplashPortraitUrl;
		else
			strAltImageUrl = strSplashLandscapeUrl;

		// A null or empty URL means no remote splash, so the bundled splash drawable is shown
		// directly.
		if(strAltImageUrl != null && !strAltImageUrl.isEmpty()) {
			// The bundled splash drawable is also what the loader shows when the URI is empty or
			// loading fails.
			DisplayImageOptions objOptions = ImageFunctions.getCommonDisplayImageOptions()
					.showImageForEmptyUri(R.drawable.ukrd_splashlogo)
					.showImageOnFail(R.drawable.ukrd_splashlogo).build();

			// Gets the shared ImageLoader; displayImage loads asynchronously and sets the view
			// when done.
			ImageLoader objImageLoader = ImageLoaderLoader.getInstance(objContext);
			objImageLoader.displayImage(strAltImageUrl, objSplashImage, objOptions);
		}
		else {
			objSplashImage.setImageResource(R.drawable.ukrd_splashlogo);
		}
	}

    // --
    // Set the station logo image
    // --

    void setLogoImage(Context objContext, ImageView objLogoImage) {
        // Defaults to the larger "_ipad_" drawable variant.
        setLogoImage(objContext, objLogoImage, true);
    }

    void setLogoImage(Context objContext, ImageView objLogoImage, boolean blnUseIpad) {

        // Get the drawable object of the logo image
		int intDefaultImageResource = 0;
        // strLogo must be set before this is called, because this method has no fallback name. The
        // regex inserts "_ipad_" after the first underscore-free segment, so "abc_logo" becomes
        // "abc_ipad_logo", while a name without an underscore is unchanged. getIdentifier returns
        // 0 when no such drawable exists.
        if(blnUseIpad)
			intDefaultImageResource = objContext.getResources().getIdentifier(strLogo.replaceAll("(?imx)^([^_]*?)_", "$1_ipad_"), "drawable", objContext.getPackageName());
        else
			intDefaultImageResource = objContext.getResources().getIdentifier(strLogo, "drawable", objContext.getPackageName());

		// A remote logo URL wins; the bundled drawable is shown for an empty URI or a failed load.
		if(strLogoUrl != null && !strLogoUrl.isEmpty()) {
			DisplayImageOptions objOptions = ImageFunctions.getCommonDisplayImageOptions()
				.showImageForEmptyUri(intDefaultImageResource)
				.showImageOnFail(intDefaultImageResource).build();

			ImageLoader objImageLoader = ImageLoaderLoader.getInstance(objContext);
			objImageLoader.displayImage(strLogoUrl, objLogoImage, objOptions);
		}
		else {
			// Use the bundled logo drawable
			objLogoImage.setImageResource(intDefaultImageResource);
		}
    }

    /**
     * Sets the bundled icon at once so the action bar is never without a logo, then swaps in the
     * remote icon if one loads. The icon name falls back to "stationlogo" when strIcon is null.
     */
    public void setActionBarLogo(Context objContext, final ActionBar objActionBar) {
		// Get the drawable object of the logo image
		int intDefaultImageResource = objContext.getResources().getIdentifier(strIcon != null ? strIcon : "stationlogo", "drawable", objContext.getPackageName());
		objActionBar.setLogo(intDefaultImageResource);

		if(strIconUrl != null && !strIconUrl.isEmpty()) {
			ImageLoader objImageLoader = ImageLoaderLoader.getInstance(objContext);
			// loadImage runs asynchronously; started, failed and cancelled loads do nothing, so
			// the bundled logo stays in place.
			objImageLoader.loadImage(strIconUrl, new ImageLoadingListener() {
				@Override public void onLoadingStarted(String imageUri, View view) {}
				@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Wraps the bitmap with the context's resources so it is scaled for the screen
					// density.
					objActionBar.setLogo(new BitmapDrawable(objContext.getResources(), loadedImage));
				}
				@Override public void onLoadingCancelled(String imageUri, View view) {}
			});
		}
	}

    /**
     * Blocks while the image loads, since loadImageSync is synchronous, so it should be called off
     * the UI thread.
     */
    Bitmap getChromecastBitmap(Context objContext)
    {
        int intDefaultImageResource = 0;
        // Name fallback order is logo, then icon, then "stationlogo"; the "_ipad_" variant is
        // always looked up.
        String strLogoName = strLogo != null ? strLogo : (strIcon != null ? strIcon : "stationlogo");
		intDefaultImageResource = objContext.getResources().getIdentifier(strLogoName.replaceAll("(?imx)^([^_]*?)_", "$1_ipad_"), "drawable", objContext.getPackageName());

        DisplayImageOptions objOptions = ImageFunctions.getCommonDisplayImageOptions()
                .showImageForEmptyUri(intDefaultImageResource)
                .showImageOnFail(intDefaultImageResource).build();

        ImageLoader objImageLoader = ImageLoaderLoader.getInstance(objContext);
        // A null or empty artwork URL makes the loader return the bundled drawable given by
        // showImageForEmptyUri.
        return objImageLoader.loadImageSync(strChromecastArtworkUrl, objOptions);
    }

    /**
     * Blocks while it loads, like getChromecastBitmap. The drawable name falls back from logo to
     * icon to "stationlogo", and blnUseIpad picks the "_ipad_" variant.
     */
    Bitmap getLogoBitmap(Context objContext, boolean blnUseIpad)
    {
        // Get the drawable object of the logo image
		String strName = strLogo != null ? strLogo : (strIcon != null ? strIcon : "stationlogo");
		int intDefaultImageResource = 0;
        if(blnUseIpad)
			intDefaultImageResource = objContext.getResources().getIdentifier(strName.replaceAll("(?imx)^([^_]*?)_", "$1_ipad_"), "drawable", objContext.getPackageName());
        else
			intDefaultImageResource = objContext.getResources().getIdentifier(strName, "drawable", objContext.getPackageName());

        Bitmap objLogo;
		// Uses the icon URL only when the logo URL is null.
		String strUrl = strLogoUrl != null ? strLogoUrl : strIconUrl;
		if(strUrl != null && !strUrl.isEmpty()) {
			DisplayImageOptions objOptions = ImageFunctions.getCommonDisplayImageOptions()
				.showImageForEmptyUri(intDefaultImageResource)
				.showImageOnFail(intDefaultImageResource).build();

			ImageLoader objImageLoader = ImageLoaderLoader.getInstance(objContext);
			objLogo = objImageLoader.loadImageSync(strUrl, objOptions);
		}
		else {
			ImageLoader objImageLoader = ImageLoaderLoader.getInstance(objContext);
			objLogo = objImageLoader.loadImageSync("drawable://" + intDefaultImageResource);
		}

        return objLogo;
    }

    // --
    // Set the station icon image
    // --

    public void setIconImage(Context objContext, ImageView objIconImage)
	{
		// Falls back to the "stationlogo" drawable when no icon name was configured.
		int intDefaultImageResource = objContext.getResources().getIdentifier(strIcon != null ? strIcon : "stationlogo", "drawable", objContext.getPackageName());
		// A remote icon is loaded asynchronously with the bundled one shown for an empty URI or a
		// failed load; without a URL the bundled one is set directly.
		if(strIconUrl != null && !strIconUrl.isEmpty()) {
			DisplayImageOptions objOptions = ImageFunctions.getCommonDisplayImageOptions()
					.showImageForEmptyUri(intDefaultImageResource)
					.showImageOnFail(intDefaultImageResource).build();

			ImageLoader objImageLoader = ImageLoaderLoader.getInstance(objContext);
			objImageLoader.displayImage(strIconUrl, objIconImage, objOptions);
		}
		else {
			objIconImage.setImageResource(intDefaultImageResource);
		}
	}

    // --
    // Choose and load the stations data array
    // --

    static ArrayList<Station> loadStations(Context objContext) {

        // Stays empty when parsing fails, because it is only replaced once handleStations has
        // returned.
        ArrayList<Station> arrStations = new ArrayList<>();

		Document objStationXML;
		// Uses the non-ID file name, the same one updateStationXMLCacheFile writes the validated
		// download under.
		String strXMLFilename = Station.getXMLFilename(objContext, false);

		try {
            // Load and parse any cached copy of the XML file
			DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();

			try {
				// Reads the cached copy from app-private storage first.
				FileInputStream objCachedXMLFile = objContext.openFileInput(strXMLFilename);
				objStationXML = objBuilder.parse(objCachedXMLFile);
				objCachedXMLFile.close();
			}
			catch(FileNotFoundException e) {
				// No cached copy, fall back to the bundled raw resource
				int intStationsResource = objContext.getResources().getIdentifier(strXMLFilename.substring(0, strXMLFilename.lastIndexOf('.')), "raw", objContext.getPackageName());
				objStationXML = objBuilder.parse(objContext.getResources().openRawResource(intStationsResource));
			}

			NodeList arrStationNodes = objStationXML.getElementsByTagName("station");
            arrStations = handleStations(arrStationNodes);

			// Reads an "agent" attribute from the document's first node, the root element when
			// nothing precedes it.
			Node objAgentNode = objStationXML.getFirstChild().getAttributes().getNamedItem("agent");
			if(objAgentNode != null) {
				String strUserAgent = objAgentNode.getNodeValue();

				if(strUserAgent != null)
					strUserAgent = strUserAgent.trim();

				// The same user agent is applied to every station, replacing the field's built-in
				// default.
				for(Station objStation : arrStations)
					objStation.strUserAgent = strUserAgent;
			}
		}
		catch(Exception e) {
			// Any failure is logged and an empty or partial list is returned instead of throwing.
			Log.e(TAG_NAME, "Error loading stations.xml");
			e.printStackTrace();
		}

        return arrStations;
	}

	/**
	 * Builds one Station per station element by matching each child tag name case-insensitively. A
	 * child's value is its first child's trimmed text, or "" when it has none. Tags nothing
	 * matches, including the "#text" whitespace nodes between elements, are ignored, and a
	 * repeated scalar tag overwrites the earlier value. Exceptions, such as a non-numeric number
	 * in a nested helper, propagate to the caller.
	 */
	private static ArrayList<Station> handleStations(NodeList arrStationNodes) {

		ArrayList<Station> arrStations = new ArrayList<>();

		// Handle each station within the XML
		for (int i = 0; i < arrStationNodes.getLength(); i++) {
			// Work through each child element of the "stations" node
			NodeList arrChildNodes = arrStationNodes.item(i).getChildNodes();
			// A fresh Station per element, so lists and flags never leak between stations.
			Station objStation = new Station();

            // Crash reporting is on for every parsed station unless its XML says "false".
            objStation.blnSendCrashReports = true;

			// Work through each child element of the "station" node
			for (int j = 0; j < arrChildNodes.getLength(); j++) {
				Node objNode = arrChildNodes.item(j);

				// Get the node "name" (tag)
				String strName = objNode.getNodeName();
				if (strName == null) {
					// There's no name, so do nothing
				}
				else {
					// Get the node "value" (i.e. element content)
					String strValue = null;
					// Only the first child is read, so container elements yield whitespace or ""
					// here and are passed whole to their helper instead.
					Node objFirstChild = objNode.getFirstChild();
					if(objFirstChild != null)
						strValue = objFirstChild.getNodeValue();

					if(strValue == null)
						strValue = "";
					else
						strValue = strValue.trim();

					// The first matching branch wins, and container tags such as transmitters,
					// buttons, features, colours and carousels hand the node to a helper.
					if (strName.equalsIgnoreCase("id"))
						objStation.strID = strValue;
					else if (strName.equalsIgnoreCase("assets"))
						objStation.strAssets = strValue;
					else if (strName.equalsIgnoreCase("name"))
						objStation.strName = strValue;
					else if (strName.equalsIgnoreCase("analytics"))
						objStation.strGoogleAnalyticsTrackingId = strValue;
					else if (strName.equalsIgnoreCase("logo"))
						objStation.strLogo = strValue;
					else if (strName.equalsIgnoreCase("logo_url"))
						objStation.strLogoUrl = strValue;
					else if (strName.equalsIgnoreCase("splash"))
						objStation.strSplash = strValue;
					else if (strName.equalsIgnoreCase("splash_android_portrait_url"))
						objStation.strSplashPortraitUrl = strValue;
					else if (strName.equalsIgnoreCase("splash_android_landscape_url"))
						objStation.strSplashLandscapeUrl = strValue;
					else if (strName.equalsIgnoreCase("icon"))
						objStation.strIcon = strValue;
					else if (strName.equalsIgnoreCase("icon_url"))
						objStation.strIconUrl = strValue;
					else if (strName.equalsIgnoreCase("icon_url_large"))
						objStation.strIconUrlLarge = strValue;
					else if (strName.equalsIgnoreCase("chromecast_artwork_url"))
						objStation.strChromecastArtworkUrl = strValue;
					else if (strName.equalsIgnoreCase("url"))
						objStation.strURL = strValue;
					else if (strName.equalsIgnoreCase("listen_online_url"))
						objStation.strListenOnlineUrl = strValue;
					else if (strName.equalsIgnoreCase("android_app_download_url"))
						objStation.strAndroidAppDownloadUrl = strValue;
					else if (strName.equalsIgnoreCase("phone"))
						objStation.strPhone = strValue;
					else if (strName.equalsIgnoreCase("sms"))
						objStation.strSMS = strValue;
					else if (strName.equalsIgnoreCase("sms_prefix"))
						objStation.strSMSPrefix = strValue;
					else if (strName.equalsIgnoreCase("email"))
						objStation.strEmail = strValue;
					else if (strName.equalsIgnoreCase("emailUrl"))
						objStation.strEmailUrl = strValue;
					else if (strName.equalsIgnoreCase("transmitters"))
                        handleTransmitters(objStation, objNode);
					else if (strName.equalsIgnoreCase("epg"))
						objStation.strEPGURL = strValue;
					else if (strName.equalsIgnoreCase("epg_default_name"))
						objStation.strEPGDefaultName = strValue;
					else if (strName.equalsIgnoreCase("epg_default_description"))
						objStation.strEPGDefaultDescription = strValue;
					else if (strName.equalsIgnoreCase("epg_web"))
						objStation.strEPGWebpageURL = strValue;
					else if (strName.equalsIgnoreCase("news_url"))
						objStation.strNewsUrl = strValue;
					else if (strName.equalsIgnoreCase("news_rss")) {
						objStation.strNewsRssUrl = strValue;

						// The RSS feed is shown in a tab only when show_in_tab is exactly "true",
						// ignoring case; any other value or no attribute leaves the flag false.
						String strShowInTab = XMLFunctions.getAttributeValue(objNode, "show_in_tab");
						if(strShowInTab != null)
							if(strShowInTab.equalsIgnoreCase("true"))
								objStation.blnNewsUseRss = true;
					}
					else if (strName.equalsIgnoreCase("listenagain_url"))
						objStation.strListenAgainUrl = strValue;
					else if (strName.equalsIgnoreCase("listenagain_rss")) {
						objStation.strListenAgainRssUrl = strValue;

						// Same show_in_tab rule as the news feed above.
						String strShowInTab = XMLFunctions.getAttributeValue(objNode, "show_in_tab");
						if(strShowInTab != null)
							if(strShowInTab.equalsIgnoreCase("true"))
								objStation.blnListenAgainUseRss = true;
					}
					else if (strName.equalsIgnoreCase("buttons"))
                        handleButtons(objStation, objNode);
					else if (strName.equalsIgnoreCase("features"))
                        handleFeatures(objStation, objNode);
					else if (strName.equalsIgnoreCase("colours"))
                        handleColours(objStation, objNode);
					else if (strName.equalsIgnoreCase("carouselUrl")) {
						// Shorthand for a carousel given only by its URL; it is appended to the
						// same list as carousels from a carousels element, in document order.
						Carousel objCarousel = new Carousel();
						objCarousel.strXMLURL = strValue;

						objStation.arrCarousels.add(objCarousel);
					}
                    else if (strName.equalsIgnoreCase("notifications_url"))
                        objStation.strNotificationsUrl = strValue;
					else if (strName.equalsIgnoreCase("carousels"))
                        handleCarousels(objStation, objNode);
					else if (strName.equalsIgnoreCase("carousel_nowplaying"))
						objStation.blnShowCoverArtInCarousel = true;
					else if (strName.equalsIgnoreCase("nowplaying_images"))
						objStation.blnShowCoverArt = true;
					else if (strName.equalsIgnoreCase("info"))
						objStation.strInfo = strValue;
					else if (strName.equalsIgnoreCase("amazon_affiliate_id"))
						objStation.strAmazonAffiliateID = strValue;
					else if (strName.equalsIgnoreCase("twitter_hash_tag"))
						objStation.strTwitterHashTag = strValue;
					else if (strName.equalsIgnoreCase("facebook_name"))
						objStation.strFacebookName = strValue;
					else if (strName.equalsIgnoreCase("facebook_app_id"))
						objStation.strFacebookAppID = strValue;
					else if (strName.equalsIgnoreCase("send_crash_reports")) {
						// Only the exact text "false", ignoring case, disables reporting; an empty
						// element keeps it on.
						if(strValue.equalsIgnoreCase("false"))
							objStation.blnSendCrashReports = false;
					}
					else if (strName.equalsIgnoreCase("displayCarouselOnSplash")) {
						// Likewise only "false" hides the carousel on the splash screen.
						if(strValue.equalsIgnoreCase("false"))
							objStation.blnDisplayCarouselOnSplash = false;
					}
					else if (strName.equalsIgnoreCase("no_auto_play")) {
						// This and the following flag tags are presence-only: their text is
						// ignored and merely including the element sets the flag.
						objStation.blnDisableAutoPlay = true;
					}
					else if (strName.equalsIgnoreCase("has_alarm")) {
						objStation.blnHasAlarm = true;
					}
					else if (strName.equalsIgnoreCase("ask_for_login") || strName.equalsIgnoreCase("ask-for-login")) {
						// Both the underscore and hyphen spellings are accepted.
						objStation.blnAskForLogin = true;

						// An "annoying" attribute marks the login prompt as annoying
						try {
							// Presence of the attribute is enough, so even annoying="false" sets
							// the flag; any exception here is ignored and leaves the flag false.
							Node objAnnoyingNode = objNode.getAttributes().getNamedItem("annoying");
							if(objAnnoyingNode != null)
								objStation.blnAskForLoginAnnoying = true;
						}
						catch(Exception ignore) {}
					}
					else if (strName.equalsIgnoreCase("show_station_name_on_action_bar"))
						objStation.blnShowStationNameOnActionBar = true;
					else if (strName.equalsIgnoreCase("prefix"))
						objStation.strPrefix = strValue;
				}
			}

			// Derives the regular icon from the large one when only the large URL was given.
			if(objStation.strIconUrl == null && objStation.strIconUrlLarge != null)
			{
				objStation.strIconUrl = objStation.strIconUrlLarge;

				// If the large icon URL comes from the image server, request the 146x110 sized version instead
				try
				{
					// Matches a URL on the image host whose path is /image/ plus digits plus an
					// extension, and requests the sized copy, e.g. ".../image/123.png" becomes
					// ".../image/123-146x110.png"; other URLs are used unchanged.
					Pattern objRegexPattern = Pattern.compile("^(http(s)?://cml\\.sad\\.radioapp\\.example/image/[0-9]*)\\.([a-z]*)$");

					Matcher objRegexMatcher = objRegexPattern.matcher(objStation.strIconUrl);
					if(objRegexMatcher.find()) {
						objStation.strIconUrl = objRegexMatcher.group(1) + "-146x110." + objRegexMatcher.group(3);
					}
				}
				catch(PatternSyntaxException e)
				{
					Log.e(TAG_NAME, "Exception performing regex converting large station icon to regular icon");
					e.printStackTrace();
				}
			}

            // Cover art in the carousel needs cover art enabled, so this clears the carousel flag
            // otherwise.
            if(objStation.blnShowCoverArt == false)
                objStation.blnShowCoverArtInCarousel = false;

            arrStations.add(objStation);
		}

        return arrStations;
	}

	/**
	 * Turns each child of the carousels element that has child nodes into a Carousel; whitespace
	 * text nodes have none and are skipped. A maxSlidesToDisplay value that is not a whole number
	 * throws NumberFormatException, which aborts parsing of the whole document.
	 */
	private static void handleCarousels(Station objStation, Node objCarouselsNode)
	{
		// Work through each child node of the carousels
		NodeList arrCarouselNodes = objCarouselsNode.getChildNodes();
		for (int i = 0; i < arrCarouselNodes.getLength(); i++) {
			// Work through each child element of the "carousel" node
			NodeList arrChildNodes = arrCarouselNodes.item(i).getChildNodes();
			if(arrChildNodes.getLength() > 0) {
				Carousel objCarousel = new Carousel();

				for (int j = 0; j < arrChildNodes.getLength(); j++) {
					Node objNode = arrChildNodes.item(j);

					// Get the node "name" (tag)
					String strName = objNode.getNodeName();
					if (strName == null) {
						// There's no name, so do nothing
					} else {
						// Get the node "value" (i.e. element content)
						String strValue = null;
						Node objFirstChild = objNode.getFirstChild();
						if (objFirstChild != null)
							strValue = objFirstChild.getNodeValue();

						if (strValue == null)
							strValue = "";
						else
							strValue = strValue.trim();

						// url sets the carousel's feed address, and hideSlidesWithNoLinkURL is
						// true only for the text "true".
						if (strName.equalsIgnoreCase("url"))
							objCarousel.strXMLURL = strValue;
						else if (strName.equalsIgnoreCase("hideSlidesWithNoLinkURL"))
							objCarousel.blnHideSlidesWithNoLinkURL = strValue.equalsIgnoreCase("true");
						else if (strName.equalsIgnoreCase("maxSlidesToDisplay"))
							objCarousel.intMaxSlidesToDisplay = Integer.parseInt(strValue);
					}
				}

				objStation.arrCarousels.add(objCarousel);
			}
		}
	}

	/**
	 * Each child element with a text first child becomes a Colour named by its tag, e.g. a
	 * background element with text inside adds a colour named "background". Whitespace text nodes
	 * have no first child and are skipped.
	 */
	private static void handleColours(Station objStation, Node objColoursNode)
	{
		// Work through each child element of the "colours" node
		NodeList arrChildNodes = objColoursNode.getChildNodes();
		for (int i = 0; i < arrChildNodes.getLength(); i++) {

			Node objNode = arrChildNodes.item(i);
			if(objNode.getNodeName() != null) {
				Node objFirstChild = objNode.getFirstChild();
				if(objFirstChild != null) {
					// Pair up the name and value of this colour, and add to our colour list
					String strName = objNode.getNodeName();
					String strValue = objFirstChild.getNodeValue();
					if(strValue != null)
						objStation.arrColours.add(new Colour(strName, strValue.trim()));
				}
			}
		}
	}

	/**
	 * Each child carrying an id attribute toggles one of the known buttons; unknown ids are
	 * ignored.
	 */
	private static void handleButtons(Station objStation, Node objButtonsNode)
	{
		NodeList arrButtonNodes = objButtonsNode.getChildNodes();
		for (int i = 0; i < arrButtonNodes.getLength(); i++) {

			Node objButtonNode = arrButtonNodes.item(i);

			String strButton = XMLFunctions.getAttributeValue(objButtonNode, "id");
			if(strButton != null) {
				String strShow = XMLFunctions.getAttributeValue(objButtonNode, "show");

				boolean blnShow = true;
				// A button stays visible unless show is exactly "false", ignoring case.
				if(strShow != null && strShow.equalsIgnoreCase("false"))
					blnShow = false;

				if(strButton.equalsIgnoreCase("favourites"))
					objStation.blnShowFavouritesButton = blnShow;
				else if (strButton.equalsIgnoreCase("news"))
					objStation.blnShowNewsButton = blnShow;
				else if (strButton.equalsIgnoreCase("schedule"))
					objStation.blnShowScheduleButton = blnShow;
				else if (strButton.equalsIgnoreCase("features"))
					objStation.blnShowFeaturesButton = blnShow;
				else if (strButton.equalsIgnoreCase("stations"))
					objStation.blnShowStationsButton = blnShow;
				else if (strButton.equalsIgnoreCase("listenagain"))
					objStation.blnShowListenAgainButton = blnShow;
			}
		}
	}

	/**
	 * Builds one Feature per child of the features element. Whitespace text nodes yield a Feature
	 * with no title, and the title check below drops them along with any untitled feature element.
	 * add-location is presence-only.
	 */
	private static void handleFeatures(Station objStation, Node objFeaturesNode)
	{
		// Work through each child node of the feature
		NodeList arrFeatureNodes = objFeaturesNode.getChildNodes();
		for (int i = 0; i < arrFeatureNodes.getLength(); i++) {
			// Work through each child element of the "feature" node
			NodeList arrChildNodes = arrFeatureNodes.item(i).getChildNodes();
			Feature objFeature = new Feature();
			for (int j = 0; j < arrChildNodes.getLength(); j++) {
				Node objNode = arrChildNodes.item(j);

				// Get the node "name" (tag)
				String strName = objNode.getNodeName();
				if (strName == null) {
					// There's no name, so do nothing
				} else {
					// Get the node "value" (i.e. element content)
					String strValue = null;
					Node objFirstChild = objNode.getFirstChild();
					if (objFirstChild != null)
						strValue = objFirstChild.getNodeValue();

					if (strValue == null)
						strValue = "";
					else
						strValue = strValue.trim();

					if (strName.equalsIgnoreCase("title"))
						objFeature.strTitle = strValue;
					else if (strName.equalsIgnoreCase("type"))
						objFeature.strType = strValue;
					else if (strName.equalsIgnoreCase("url"))
						objFeature.strURL = strValue;
					else if (strName.equalsIgnoreCase("rss"))
						objFeature.strRSS = strValue;
					else if (strName.equalsIgnoreCase("image"))
						objFeature.strImageURL = strValue;
					else if (strName.equalsIgnoreCase("add-location"))
						objFeature.blnAddLocationToUrl = true;
				}
			}

			// Wrap up the feature and add it to our station
			if (objFeature.strTitle != null)
				objStation.arrFeatures.add(objFeature);
		}
	}

	/**
	 * Handles three kinds of child: ask-for-choice, which may also set location use through its
	 * use_location attribute; use-location; and transmitter elements, which become Transmitter
	 * objects. Anything else is ignored.
	 */
	private static void handleTransmitters(Station objStation, Node objTransmittersNode)
	{
		// Work through each child node of the transmitter
		NodeList arrTransmitterNodes = objTransmittersNode.getChildNodes();
		for (int i = 0; i < arrTransmitterNodes.getLength(); i++) {

			Node objNode = arrTransmitterNodes.item(i);

			if(objNode.getNodeName() == null)
				continue;

			if(objNode.getNodeName().equalsIgnoreCase("ask-for-choice")) {
				objStation.blnAskForTransmitterChoice = true;

				// Location-based choice is turned on only when use_location is exactly "true",
				// ignoring case.
				String strUseLocation = XMLFunctions.getAttributeValue(objNode, "use_location");
				if(strUseLocation != null)
				    if (strUseLocation.equalsIgnoreCase("true"))
					    objStation.blnUseLocationForTransmitterChoice = true;
			}
			else if(objNode.getNodeName().equalsIgnoreCase("use-location"))
				objStation.blnUseLocationForTransmitterChoice = true;
			else if(objNode.getNodeName().equalsIgnoreCase("transmitter")) {
				// Work through each child element of the "transmitter" node
				NodeList arrChildNodes = arrTransmitterNodes.item(i).getChildNodes();
				// A transmitter is kept only if it has a name element.
				Transmitter objTransmitter = new Transmitter();
				for (int j = 0; j < arrChildNodes.getLength(); j++) {
					Node objTransmitterNode = arrChildNodes.item(j);

					// Get the node "name" (tag)
					String strName = objTransmitterNode.getNodeName();
					if (strName == null) {
						// There's no name, so do nothing
					} else {
						// Get the node "value" (i.e. element content)
						String strValue = null;
						Node objFirstTransmitterChild = objTransmitterNode.getFirstChild();
						if (objFirstTransmitterChild != null)
							strValue = objFirstTransmitterChild.getNodeValue();

						if (strValue == null)
							strValue = "";
						else
							strValue = strValue.trim();

						if (strName.equalsIgnoreCase("name"))
							objTransmitter.strName = strValue;
						else if (strName.equalsIgnoreCase("stream")) {
							// The first non-empty stream URL is kept and later ones are ignored,
							// so an empty first stream element lets a later one fill the slot.
							if(objTransmitter.strStream == null || objTransmitter.strStream.isEmpty()) // Only save the first instance of <stream>
								objTransmitter.strStream = strValue;

							String strStreamType = XMLFunctions.getAttributeValue(objTransmitterNode, "type");
							if (strStreamType != null)
								objTransmitter.strStreamType = strStreamType;
						}
						else if (strName.equalsIgnoreCase("streamLow")) {
							// Same first-non-empty rule as the main stream above, for the
							// low-bitrate stream.
							if(objTransmitter.strStreamLow == null || objTransmitter.strStreamLow.isEmpty()) // Only save the first instance of <streamLow>
								objTransmitter.strStreamLow = strValue;

							String strStreamType = XMLFunctions.getAttributeValue(objTransmitterNode, "type");
							if (strStreamType != null)
								objTransmitter.strStreamTypeLow = strStreamType;
						}
						else if (strName.equalsIgnoreCase("nowplaying"))
							handleNowPlaying(objTransmitter, objTransmitterNode);
						else if (strName.equalsIgnoreCase("stream_hls"))
							objTransmitter.strStreamHls = strValue;
						else if (strName.equalsIgnoreCase("stream_rtmp"))
							objTransmitter.strStreamRtmp = strValue;
						else if (strName.equalsIgnoreCase("stream_rtsp"))
							objTransmitter.strStreamRtsp = strValue;
						else if (strName.equalsIgnoreCase("locations"))
							handleTransmitterLocations(objTransmitter, objTransmitterNode);
					}
				}

				// Wrap up the transmitter and add it to our data
				if (objTransmitter.strName != null)
					objStation.arrTransmitters.add(objTransmitter);
			}
		}
	}

	/**
	 * Adds the trimmed text of each location child in document order; empty location elements have
	 * no first child and add nothing.
	 */
	private static void handleTransmitterLocations(Transmitter objTransmitter, Node objLocationsNode)
	{
		NodeList arrLocationNodes = objLocationsNode.getChildNodes();
		for (int j = 0; j < arrLocationNodes.getLength(); j++) {
			Node objLocationNode = arrLocationNodes.item(j);

			if(objLocationNode.getNodeName() == null)
				continue;

			if(objLocationNode.getNodeName().equalsIgnoreCase("location")) {
				Node objFirstChild = objLocationNode.getFirstChild();
				if(objFirstChild != null)
					if(objFirstChild.getNodeValue() != null)
						objTransmitter.arrLocations.add(objFirstChild.getNodeValue().trim());
			}
		}
	}

	/**
	 * Builds now-playing settings for one transmitter and attaches them only if a type was given.
	 * port and update must be whole numbers; empty or other text throws NumberFormatException,
	 * which aborts parsing of the whole document.
	 */
	private static void handleNowPlaying(Transmitter objTransmitter, Node objNowPlayingNode)
	{
		NodeList arrChildNodes = objNowPlayingNode.getChildNodes();
		NowPlaying objNowPlaying = new NowPlaying();
		for (int j = 0; j < arrChildNodes.getLength(); j++) {
			Node objNode = arrChildNodes.item(j);

			if(objNode.getNodeName() == null)
				continue;

			String strName = objNode.getNodeName();
			String strValue = null;
			Node objFirstChild = objNode.getFirstChild();
			if(objFirstChild != null)
				strValue = objFirstChild.getNodeValue();

			if(strValue == null)
				strValue = "";
			else
				strValue = strValue.trim();

			if(strName.equalsIgnoreCase("type"))
				objNowPlaying.strType = strValue;
			else if(strName.equalsIgnoreCase("host"))
				objNowPlaying.strHost = strValue;
			else if(strName.equalsIgnoreCase("port"))
				objNowPlaying.intPort = Integer.parseInt(strValue);
			else if(strName.equalsIgnoreCase("socketserver_feed_name"))
				objNowPlaying.strSocketServerFeedName = strValue;
			else if(strName.equalsIgnoreCase("url"))
				objNowPlaying.strURL = strValue;
			else if(strName.equalsIgnoreCase("update"))
				objNowPlaying.intUpdate = Integer.parseInt(strValue);
			else if(strName.equalsIgnoreCase("carousel_suffix"))
				objNowPlaying.strSuffix = strValue;
		}

		if(objNowPlaying.strType != null)
			objTransmitter.objNowPlaying = objNowPlaying;
	}

	// --
	// Return a station object, looked up by station ID
	// --

	public static Station getStationByID(ArrayList<Station> arrStations, String strStationID) {

        // A linear scan that returns the first case-insensitive ID match, or null if none. Every
        // station in the list needs an id, since strID is dereferenced.
        for(Station objStation: arrStations) {
            if(objStation.strID.equalsIgnoreCase(strStationID))
                return objStation;
        }

        return null;
	}

	// --
	// Our Parcelable functions
	// --

	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	/**
	 * The write order here is the parcel format, and readFromParcel must read the same fields in
	 * the same order; a field added to one must go in the same position in the other. Lists are
	 * written as a count followed by their items. arrSchedulePerDay and blnAlarmWakeupSleepEnabled
	 * are not written.
	 */
	public void writeToParcel(Parcel objDest, int intFlags) {
		objDest.writeString(strID);
		objDest.writeString(strAssets);
		objDest.writeString(strName);
		objDest.writeString(strLogo);
		objDest.writeString(strSplash);
		objDest.writeString(strIcon);
		objDest.writeString(strURL);
        objDest.writeString(strListenOnlineUrl);
		objDest.writeString(strAndroidAppDownloadUrl);
		objDest.writeString(strPhone);
		objDest.writeString(strSMS);
		objDest.writeString(strSMSPrefix);
		objDest.writeString(strEmail);
		objDest.writeString(strEmailUrl);

        // Iterates over a copy so the count written and the items written come from the same
        // snapshot of the list.
        ArrayList<Colour> arrLocalColours = new ArrayList<>(arrColours);
		objDest.writeInt(arrLocalColours.size());
		for(Colour objColour: arrLocalColours)
			objDest.writeParcelable(objColour, intFlags);

		objDest.writeString(strInfo);

        ArrayList<Feature> arrLocalFeatures = new ArrayList<>(arrFeatures);
		objDest.writeInt(arrLocalFeatures.size());
		for(Feature objFeature: arrLocalFeatures)
			objDest.writeParcelable(objFeature, intFlags);

        ArrayList<Transmitter> arrLocalTransmitters = new ArrayList<>(arrTransmitters);
		objDest.writeInt(arrLocalTransmitters.size());
		for(Transmitter objTransmitter: arrLocalTransmitters)
			objDest.writeParcelable(objTransmitter, intFlags);

		objDest.writeString(strAmazonAffiliateID);

		objDest.writeString(strTwitterHashTag);
		objDest.writeString(strFacebookName);
		objDest.writeString(strFacebookAppID);

        // Booleans are written as 1 or 0 and read back as "== 1".
        objDest.writeInt(blnSendCrashReports ? 1 : 0);

        objDest.writeInt(blnDisplayCarouselOnSplash ? 1 : 0);

        ArrayList<Carousel> arrLocalCarousels = new ArrayList<>(arrCarousels);
        objDest.writeInt(arrLocalCarousels.size());
        for(Carousel objCarousel: arrLocalCarousels)
            objDest.writeParcelable(objCarousel, intFlags);

        objDest.writeString(strEPGURL);

        objDest.writeString(strEPGWebpageURL);

        objDest.writeInt(blnAskForTransmitterChoice ? 1 : 0);
        objDest.writeInt(blnUseLocationForTransmitterChoice ? 1 : 0);

		objDest.writeString(strLogoUrl);
		objDest.writeString(strIconUrl);
		objDest.writeString(strIconUrlLarge);
		objDest.writeString(strSplashPortraitUrl);
		objDest.writeString(strSplashLandscapeUrl);
        objDest.writeString(strChromecastArtworkUrl);

        objDest.writeString(strEPGDefaultName);
        objDest.writeString(strEPGDefaultDescription);

        objDest.writeString(strGoogleAnalyticsTrackingId);

		objDest.writeInt(blnDisableAutoPlay ? 1 : 0);
		objDest.writeInt(blnHasAlarm ? 1 : 0);
		objDest.writeInt(blnAskForLogin ? 1 : 0);
		objDest.writeInt(blnAskForLoginAnnoying ? 1 : 0);
		objDest.writeInt(blnShowStationNameOnActionBar ? 1 : 0);
		objDest.writeInt(blnShowFavouritesButton ? 1 : 0);
		objDest.writeInt(blnShowNewsButton ? 1 : 0);
		objDest.writeInt(blnShowScheduleButton ? 1 : 0);
		objDest.writeInt(blnShowFeaturesButton ? 1 : 0);
		objDest.writeInt(blnShowStationsButton ? 1 : 0);
		objDest.writeInt(blnShowListenAgainButton ? 1 : 0);

		objDest.writeString(strNewsUrl);
		objDest.writeString(strNewsRssUrl);
		objDest.writeInt(blnNewsUseRss ? 1 : 0);
		objDest.writeString(strListenAgainUrl);
		objDest.writeString(strListenAgainRssUrl);
		objDest.writeInt(blnListenAgainUseRss ? 1 : 0);

		objDest.writeString(strUserAgent);
		objDest.writeInt(blnShowCoverArtInCarousel ? 1 : 0);
		objDest.writeInt(blnShowCoverArt ? 1 : 0);

        objDest.writeString(strNotificationsUrl);

		objDest.writeString(strPrefix);
	}

	/**
	 * Called only from the Parcel constructor, so the list fields still hold their fresh empty
	 * initialisers and the loops append to empty lists.
	 */
	private void readFromParcel(Parcel objParcelIn) {
		strID = objParcelIn.readString();
		strAssets = objParcelIn.readString();
		strName = objParcelIn.readString();
		strLogo = objParcelIn.readString();
		strSplash = objParcelIn.readString();
		strIcon = objParcelIn.readString();
		strURL = objParcelIn.readString();
        strListenOnlineUrl = objParcelIn.readString();
		strAndroidAppDownloadUrl = objParcelIn.readString();
		strPhone = objParcelIn.readString();
		strSMS = objParcelIn.readString();
		strSMSPrefix = objParcelIn.readString();
		strEmail = objParcelIn.readString();
		strEmailUrl = objParcelIn.readString();

		// The count read first tells the loop how many parcelables follow.
		int intColours = objParcelIn.readInt();
        arrColours = new ArrayList<>();
		for(int i = 0; i < intColours; i++)
			arrColours.add(objParcelIn.readParcelable(Colour.class.getClassLoader()));

		strInfo = objParcelIn.readString();

		int intFeatures = objParcelIn.readInt();
		for(int i = 0; i < intFeatures; i++)
			arrFeatures.add(objParcelIn.readParcelable(Feature.class.getClassLoader()));

		int intTransmitters = objParcelIn.readInt();
		for(int i = 0; i < intTransmitters; i++)
			arrTransmitters.add(objParcelIn.readParcelable(Transmitter.class.getClassLoader()));

		strAmazonAffiliateID = objParcelIn.readString();

		strTwitterHashTag = objParcelIn.readString();
		strFacebookName = objParcelIn.readString();
		strFacebookAppID = objParcelIn.readString();

        blnSendCrashReports = objParcelIn.readInt() == 1;

        blnDisplayCarouselOnSplash = objParcelIn.readInt() == 1;

        int intCarousels = objParcelIn.readInt();
        for(int i = 0; i < intCarousels; i++)
            arrCarousels.add(objParcelIn.readParcelable(Carousel.class.getClassLoader()));

        strEPGURL = objParcelIn.readString();
        strEPGWebpageURL = objParcelIn.readString();

        blnAskForTransmitterChoice = objParcelIn.readInt() == 1;
        blnUseLocationForTransmitterChoice = objParcelIn.readInt() == 1;

		strLogoUrl = objParcelIn.readString();
		strIconUrl = objParcelIn.readString();
		strIconUrlLarge = objParcelIn.readString();
		strSplashPortraitUrl = objParcelIn.readString();
		strSplashLandscapeUrl = objParcelIn.readString();
        strChromecastArtworkUrl = objParcelIn.readString();

        strEPGDefaultName = objParcelIn.readString();
        strEPGDefaultDescription = objParcelIn.readString();

        strGoogleAnalyticsTrackingId = objParcelIn.readString();

		blnDisableAutoPlay = objParcelIn.readInt() == 1;
		blnHasAlarm = objParcelIn.readInt() == 1;
		blnAskForLogin = objParcelIn.readInt() == 1;
		blnAskForLoginAnnoying = objParcelIn.readInt() == 1;
		blnShowStationNameOnActionBar = objParcelIn.readInt() == 1;
		blnShowFavouritesButton = objParcelIn.readInt() == 1;
		blnShowNewsButton = objParcelIn.readInt() == 1;
		blnShowScheduleButton = objParcelIn.readInt() == 1;
		blnShowFeaturesButton = objParcelIn.readInt() == 1;
		blnShowStationsButton = objParcelIn.readInt() == 1;
		blnShowListenAgainButton = objParcelIn.readInt() == 1;

		strNewsUrl = objParcelIn.readString();
		strNewsRssUrl = objParcelIn.readString();
		blnNewsUseRss = objParcelIn.readInt() == 1;
		strListenAgainUrl = objParcelIn.readString();
		strListenAgainRssUrl = objParcelIn.readString();
		blnListenAgainUseRss = objParcelIn.readInt() == 1;

		strUserAgent = objParcelIn.readString();
		blnShowCoverArtInCarousel = objParcelIn.readInt() == 1;
		blnShowCoverArt = objParcelIn.readInt() == 1;

        strNotificationsUrl = objParcelIn.readString();

		strPrefix = objParcelIn.readString();
	}

	// --
	// Find and return a colour, from a colour name
	// --

	int getColour(String strName) {
		// 0 as the colour int is fully transparent black.
		return getColour(strName, 0);
	}

	/**
	 * Returns the value of the first colour whose name matches, ignoring case, or intDefault when
	 * none does; e.g. asking for "text" on a station with no text colour returns intDefault.
	 */
	int getColour(String strName, int intDefault) {
		int intColour = intDefault;

		for(Colour objColour: arrColours) {
			if(objColour.strName.equalsIgnoreCase(strName)) {
				intColour = objColour.intColour;
				break;
			}
		}

		return intColour;
	}

	// --
	// Return a CharSequence with specific station-used strings replaced with real values
	// --

	public CharSequence replaceTemplatePlaceholders(CharSequence strIn) {

		// Each placeholder is paired by index with the entry at the same position in
		// arrDestinations, so both arrays must stay in the same order and have 18 entries.
		String[] arrSources = {
				"#station_name#",
				"#station_email#",
				"#station_phone#",
				"#station_sms#",
				"#station_sms_prefix#",
				"#station_link_start#",
				"#station_link_end#",
				"#station_android_app_link_start#",
				"#station_android_app_link_end#",
				"#station_listen_online_link_start#",
				"#station_listen_online_link_end#",
				"#station_twitter_hash_tag#",
				"#station_facebook_link_start#",
				"#station_facebook_link_end#",
				"#station_facebook_name#",
				"#station_facebook_name_link#",
				"#station_listen_online_url#",
				"#station_android_app_url#"
		};

		CharSequence[] arrDestinations = new CharSequence[18];
		arrDestinations[0] = strName;
		arrDestinations[1] = strEmail;
		arrDestinations[2] = strPhone;
		// Adds the prefix instruction only when a prefix exists, e.g. number 80800 with prefix
		// "RADIO" gives 80800, starting your message with "RADIO".
		arrDestinations[3] = strSMS + (strSMSPrefix != null && !strSMSPrefix.isEmpty() ? ", starting your message with \"" + strSMSPrefix + "\"" : "");
		arrDestinations[4] = strSMSPrefix;
		arrDestinations[5] = "<a href=\"" + strURL + "\" title=\"Go to the " + strName + " homepage\">" ;
		arrDestinations[6] = "</a>";
		// Without a download URL both link markers become "", so the text between them stays
		// plain.
		arrDestinations[7] = strAndroidAppDownloadUrl != null ? ("<a href=\"" + strAndroidAppDownloadUrl + "\" title=\"Download the " + strName + " Android App\">") : "";
		arrDestinations[8] = strAndroidAppDownloadUrl != null ? "</a>" : "";
        // Same empty-marker rule for the listen-online link.
        arrDestinations[9] = strListenOnlineUrl != null ? ("<a href=\"" + strListenOnlineUrl + "\" title=\"Listen to " + strName + " online\">") : "";
        arrDestinations[10] = strListenOnlineUrl != null ? "</a>" : "";
		arrDestinations[11] = strTwitterHashTag != null ? strTwitterHashTag : "";
		// Opens a link to the Facebook page, a Facebook feature or the homepage, as chosen by
		// getFacebookLinkIfExists.
		arrDestinations[12] = getFacebookLinkIfExists();
		arrDestinations[13] = "</a>";
		arrDestinations[14] = strFacebookName != null ? strFacebookName : "";
		arrDestinations[15] = strFacebookName != null ? "(http://facebook.com/" + strFacebookName + ")" : "";
		arrDestinations[16] = strListenOnlineUrl;
		arrDestinations[17] = strAndroidAppDownloadUrl;

		// TextUtils.replace returns a new CharSequence with each source string replaced by the
		// matching destination.
		return TextUtils.replace(strIn, arrSources, arrDestinations);
	}

	/**
	 * A configured Facebook name gives a link to that profile; without one, the first feature
	 * titled "facebook", ignoring case, supplies the URL, and otherwise the homepage is linked.
	 * Features from handleFeatures always have a title, so the comparison below is safe for parsed
	 * stations.
	 */
	private CharSequence getFacebookLinkIfExists() {
		CharSequence strFacebookLink;
		if(strFacebookName == null) {
			strFacebookLink = "<a href=\"" + strURL + "\" title=\"Go to the " + strName + " homepage\">";

			for(Feature objFeature: arrFeatures) {
				if(objFeature.strTitle.equalsIgnoreCase("facebook")) {
					strFacebookLink = "<a href=\"" + objFeature.strURL + "\" title=\"Go to the " + strName + " facebook page\">";
					break;
				}
			}
		}
		else {
			strFacebookLink ="<a href=\"http://www.facebook.com/" + strFacebookName + "\" title=\"Go to the " + strName + " homepage\">";
		}

		return strFacebookLink;
	}

	// --
	// Retrieve the station data object to use, based on the package name
	// --

	static Station getStationForPackage(Context objContext, ArrayList<Station> arrStations) {

		// Starts from the last package-name segment and renames the suffixes in the table to their
		// station IDs; any other suffix is used as the ID directly, e.g. a suffix "abc" looks up
		// the station with ID "abc".
		String strStation = getTopLevelPackageName(objContext);

		// Some exceptions that don't use the same station ID as the package suffix
		if(strStation.equalsIgnoreCase("twobr"))
			strStation = "2br";
		else if(strStation.equalsIgnoreCase("starradio"))
			strStation = "thisisstar";
		else if(strStation.equalsIgnoreCase("tt"))
			strStation = "radiott";
		else if(strStation.equalsIgnoreCase("rhemamedia"))
			strStation = "rhema";
		else if(strStation.equalsIgnoreCase("eagle3"))
			strStation = "eaglethree";
		else if(strStation.equalsIgnoreCase("ucb"))
			strStation = "ucbuk";
		else if(strStation.equalsIgnoreCase("localradioday"))
			strStation = "pick";
		else if(strStation.equalsIgnoreCase("mymusicradio"))
			strStation = "mymusic";

		// Returns null when no station has that ID, which updateStationXMLCacheFile treats as an
		// invalid download.
		return Station.getStationByID(arrStations, strStation);
	}

    /**
     * Returns the final dot-separated segment of this app's package name, e.g. "app" from
     * "com.example.app", or null if the package lookup fails.
     */
    private static String getTopLevelPackageName(Context objContext) {

        String strTopLevelPackageName = null;

		try {
			String strPackageName = objContext.getPackageManager().getPackageInfo(objContext.getPackageName(), 0).packageName;
			Pattern objRegexPattern = Pattern.compile(".([^.]*)$");
			Matcher objRegexMatcher = objRegexPattern.matcher(strPackageName);
			if(objRegexMatcher.find())
				strTopLevelPackageName = objRegexMatcher.group(1);
		}
		catch(PatternSyntaxException e) {
			// Do nothing
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG_NAME, "Name not found exception thrown getting station folder name for package");
			e.printStackTrace();
		}

        return strTopLevelPackageName;
    }

	// --
	// Return the name of the folder that has the specific station assets in it
	// This doesn't have to match the package name
	// --

	public static String getFolderNameForCurrentPackage(Context objContext) {
		// A fixed table maps some package suffixes to asset folder names; any other suffix is used
		// as the folder name unchanged, e.g. "abc" gives "abc".
		String strFolderName;

		String strPackageName = getTopLevelPackageName(objContext);
		if(strPackageName.equalsIgnoreCase("eagle"))
			strFolderName = "964eagle";
		else if(strPackageName.equalsIgnoreCase("eagle3"))
			strFolderName = "eaglethree";
		else if(strPackageName.equalsIgnoreCase("escape"))
			strFolderName = "escapecornwall";
		else if(strPackageName.equalsIgnoreCase("klfm"))
			strFolderName = "klfm967";
		else if(strPackageName.equalsIgnoreCase("nyoldies"))
			strFolderName = "northyorkshireoldies";
		else if(strPackageName.equalsIgnoreCase("starradio"))
			strFolderName = "thisisstar";
		else if(strPackageName.equalsIgnoreCase("sunfm"))
			strFolderName = "sun-fm";
		else if(strPackageName.equalsIgnoreCase("twobr"))
			strFolderName = "2br";
		else if(strPackageName.equalsIgnoreCase("ycr"))
			strFolderName = "yorkshirecoastradio";
        else if(strPackageName.equalsIgnoreCase("encore"))
            strFolderName = "encoreradio";
		else
			strFolderName = strPackageName;

		return strFolderName;
	}

	/**
	 * Delegates to the first Feed in the schedule list and returns null when the list is null,
	 * empty or starts with a null entry.
	 */
	Programme getCurrentProgramme() {

		if(arrSchedulePerDay != null && arrSchedulePerDay.size() > 0)
			if(arrSchedulePerDay.get(0) != null)
				return arrSchedulePerDay.get(0).getCurrentProgramme();

		return null;
	}
}
