package com.daldedor.lib;

import android.text.TextUtils;

import java.net.URLEncoder;

public class Amazon {
    private static final String TAG_NAME = "com.daldedor.lib.Amazon";

    private static final String ROOT_URL = "http://www.amazon.co.uk/";
    private static final String MP3_ADVANCED_SEARCH_URL = "gp/search/?search-alias=digital-music";

    private static final String PARAM_TAG = "tag";
    private static final String PARAM_TITLE = "field-title";
    private static final String PARAM_ARTIST = "field-author";

    /**
     * Takes an Amazon Affiliate Tracking ID and the MP3 title and artist and returns an advanced search URL that filters the results to MP3s only.
     * Title and artist will be URL-encoded.
     *
     * @param strTrackingID Affiliate Tracking ID for the Amazon account.
     * @param strTitle MP3 title.
     * @param strArtist MP3 artist name.
     * @return A URL that when clicked, will take the user to the results of searching Amazon for the MP3 title and artist, for the specific affiliate Tracking ID provided.
     */
    public static String generateMP3TrackSearchAffiliateLinkURL(String strTrackingID, String strTitle, String strArtist) {
    	// The base path already contains "?search-alias=...", so every parameter added after it
    	// must begin with "&".
    	String strURL = ROOT_URL + MP3_ADVANCED_SEARCH_URL;

    	// If encoding throws, for example because a null title or artist gives a
    	// NullPointerException, the URL is still returned with the tracking tag. It keeps
    	// whichever field was appended before the failure.
    	try {
    		// URLEncoder uses form encoding, so a title of "Hey Jude" becomes
    		// "field-title=Hey+Jude".
    		strURL += "&" + PARAM_TITLE + "=" + URLEncoder.encode(strTitle, "UTF-8");
			strURL += "&" + PARAM_ARTIST + "=" + URLEncoder.encode(strArtist, "UTF-8");
    	} catch (Exception e) {
    		Log.e(TAG_NAME, "Exception generating Amazon affiliate URL");
    		e.printStackTrace();
    	}

    	// The tracking ID is appended without encoding, so it must contain only characters that
    	// are valid in a URL query.
    	strURL += "&" + PARAM_TAG + "=" + strTrackingID;

    	return strURL;
    }

    /**
     * This works like the track search but filters only by artist, and the same failure rules
     * apply.
     */
    public static String generateMP3ArtistSearchAffiliateLinkURL(String strTrackingID, String strArtist) {
		String strURL = ROOT_URL + MP3_ADVANCED_SEARCH_URL;
		try {
			strURL += "&" + PARAM_ARTIST + "=" + URLEncoder.encode(strArtist, "UTF-8");
		} catch (Exception e) {
			Log.e(TAG_NAME, "Exception generating Amazon affiliate URL");
			e.printStackTrace();
		}
		strURL += "&" + PARAM_TAG + "=" + strTrackingID;

		return strURL;
	}
	
	/**
	 * Used to replace a number of preset placeholders in a block of text with Amazon Affiliate URLs that have been generated using the MP3 title and artist name.
	 * The URLs link to a search page that queries Amazon for the MP3 file associated with the title and artist name, but only MP3 files will be returned in the search results, i.e. no movies, TV episodes, etc.
	 * The following placeholders can be used:
	 * #amazon_mp3_track_search_affiliate_link_start# - Returns an opening link tag which will render the text until the next placeholder as the link text.
	 * #amazon_mp3_track_search_affiliate_link_end# - Closes off the previous link text. The 2 are used to enclose a piece of text that will be used as the link to click to open the Amazon shop URL.
	 * #amazon_mp3_artist_search_affiliate_link_start# - This is the same as the #amazon_mp3_track_search_affiliate_link_start# placeholder but for an Amazon search performed using only the name of the artist, not the track title. This can be used when you want to supply a link to a search for all of a given artist's MP3s, e.g. when associating a whole blog post with an artist.
	 * #amazon_mp3_artist_search_affiliate_link_end# - This is the same as the #amazon_mp3_track_search_affiliate_link_end# placeholder but for an Amazon search performed using only the name of the artist, not the track title.
	 * Example usage: "Other MP3s by #amazon_mp3_artist_search_affiliate_link_start#Bruno Mars#amazon_mp3_artist_search_affiliate_link_end#...blah blah
	 * 				   With a link to buy the MP3 #amazon_mp3_track_search_affiliate_link_start#this one#amazon_mp3_track_search_affiliate_link_end# at Amazon.
	 * 
	 * @param strIn The original block of text, including the placeholders.
	 * @param strTrackingID Amazon Affiliate Tracking ID.
	 * @param strTrackName The name of the MP3.
	 * @param strArtistName The name of the MP3's artist.
	 * @return The original block of text, but with the placeholders replaced with the URLs in the correct positions to be rendered as links.
	 */
	public static CharSequence replaceTemplatePlaceholders(CharSequence strIn, String strTrackingID, String strTrackName, String strArtistName) {
		// The sources and destinations are matched by index, so the two arrays must stay the same
		// length and in the same order.
		String[] arrSources = {	"#amazon_mp3_track_search_affiliate_link_start#",
								"#amazon_mp3_track_search_affiliate_link_end#",
								"#amazon_mp3_artist_search_affiliate_link_start#",
								"#amazon_mp3_artist_search_affiliate_link_end#" };
		// Both URLs are built even when the text contains no placeholders. strArtistName must not
		// be null because .replace is called on it.
		CharSequence[] arrDestinations = { 	"<a href=\"" + Amazon.generateMP3TrackSearchAffiliateLinkURL(strTrackingID, strTrackName, strArtistName) + "\" title=\"Buy this track at Amazon\">&quot;",
											"&quot;</a>",
											"<a href=\"" + Amazon.generateMP3ArtistSearchAffiliateLinkURL(strTrackingID, strArtistName) + "\" title=\"View all tracks by " + strArtistName.replace("\"", "&quot;") + " at Amazon\">",
											"</a>" };
		// TextUtils.replace swaps each source for the destination at the same index and returns a
		// new CharSequence.
		return TextUtils.replace(strIn, arrSources, arrDestinations);
	}
}
