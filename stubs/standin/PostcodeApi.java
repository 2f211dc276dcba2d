// Stand-in for the postcode look-up server that R.string.postcode_api names, which can't be had
// here. Asked for <postcode_api>LAT/LON/HASH/, it answers with the nearest place of a table it is
// given, the file api/postcode/places.tsv in the web server's folder for that host (one place a
// line: area, county, latitude, longitude, tab-separated), as
// {"area":{"<area>":"<area>"},"county":"<county>"}. The hash is not checked.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PostcodeApi {
	private static final Pattern LOOKUP = Pattern.compile("^http://([^/:]+)[^/]*/api/postcode/(-?[0-9.]+)/(-?[0-9.]+)/", Pattern.CASE_INSENSITIVE);

	/** The JSON answer for a request target, or null when it is no look-up or there is no table. */
	static String answer(File objRoot, String strTarget) throws IOException {
		Matcher objMatcher = LOOKUP.matcher(strTarget);
		if (!objMatcher.find()) {
			return null;
		}
		File objPlaces = new File(objRoot, objMatcher.group(1).toLowerCase() + "/api/postcode/places.tsv");
		if (!objPlaces.isFile()) {
			return null;
		}
		double dblLatitude = Double.parseDouble(objMatcher.group(2));
		double dblLongitude = Double.parseDouble(objMatcher.group(3));
		String[] arrNearest = null;
		double dblNearest = Double.MAX_VALUE;
		for (String strLine : Files.readAllLines(objPlaces.toPath(), StandardCharsets.UTF_8)) {
			String[] arrPlace = strLine.split("\t");
			if (arrPlace.length < 4) {
				continue;
			}
			double dblDistance = Math.hypot(Double.parseDouble(arrPlace[2]) - dblLatitude, (Double.parseDouble(arrPlace[3]) - dblLongitude) * Math.cos(Math.toRadians(dblLatitude)));
			if (dblDistance < dblNearest) {
				dblNearest = dblDistance;
				arrNearest = arrPlace;
			}
		}
		if (arrNearest == null) {
			return "{}";
		}
		return "{\"area\":{\"" + arrNearest[0] + "\":\"" + arrNearest[0] + "\"},\"county\":\"" + arrNearest[1] + "\"}";
	}
}
