/*
 * Static string helpers: byte counts as readable sizes, English ordinal suffixes, replacing the
 * last occurrence of a substring, and hex-encoded message digests. The MD5, SHA256 and SHA512
 * wrappers all pass through digest, which UTF-8 encodes the input, hashes it and converts the
 * bytes to lowercase hex with byteArrayToHex.
 */
package com.daldedor.lib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringFunctions {
    public static String humanReadableByteCount(long intBytes) {
        return humanReadableByteCount(intBytes, false);
    }

    /**
     * blnSI selects base-1000 prefixes; otherwise base-1024 with an "i" suffix.
     */
    public static String humanReadableByteCount(long intBytes, boolean blnSI) {
        int intUnit = blnSI ? 1000 : 1024;
        String strResult;

        if (intBytes < intUnit) {
            strResult = intBytes + " B";
        } else {
            // The exponent is the floor of log base unit. Example: 1536 bytes, binary:
            // log(1536)/log(1024) is about 1.06, so 1, giving prefix K plus i and 1536/1024
            // formatted as "1.5 KiB".
            int intExponent = (int) (Math.log(intBytes) / Math.log(intUnit));
            String strPre = (blnSI ? "kMGTPE" : "KMGTPE").charAt(intExponent - 1) + (blnSI ? "" : "i");

            // String.format uses the default locale, so the decimal separator follows it.
            strResult = String.format("%.1f %sB", intBytes / Math.pow(intUnit, intExponent), strPre);
        }

        return strResult;
    }

    /**
     * Examples: 11 gives 11-1=10, so "th"; 112 gives 12-2=10, so "th"; 21 gives 20, then remainder
     * 1, so "st". Negative inputs have a remainder of zero or below and fall to the default.
     */
    public static String getOrdinalForInt(int intValue) {
        final int intHundredRemainder = intValue % 100;
        final int intTenRemainder = intValue % 10;
        final String strResult;

        // True only for numbers ending in 10 to 19, which all take "th".
        if (intHundredRemainder - intTenRemainder == 10) {
            strResult = "th";
        } else {
            switch (intTenRemainder) {
                case 1:
                    strResult = "st";
                    break;
                case 2:
                    strResult = "nd";
                    break;
                case 3:
                    strResult = "rd";
                    break;
                default:
                    strResult = "th";
                    break;
            }
        }

        return strResult;
    }

    public static String replaceLast(String strHaystack, String strNeedle, String strReplacement) {
        // An empty needle matches at the end of the string, so the replacement is appended.
        // Example: "a.b.c" with "." and "-" becomes "a.b-c".
        final int intPos = strHaystack.lastIndexOf(strNeedle);
        String strResult = strHaystack;

        if (intPos > -1) {
            strResult =
                    strHaystack.substring(0, intPos) +
                            strReplacement +
                            strHaystack.substring(intPos + strNeedle.length(), strHaystack.length());
        }

        return strResult;
    }

    public static String digest(String strIn, String strAlgorithm) {
        Log.d("StringFunctions", "digest(" + strAlgorithm + ")");

        try {
            MessageDigest objMD = MessageDigest.getInstance(strAlgorithm);

            objMD.update(strIn.getBytes(StandardCharsets.UTF_8));
            // The input string is reused as the result, so on success it holds the hex digest.
            strIn = byteArrayToHex(objMD.digest());

        } catch(NoSuchAlgorithmException e) {
            // Unknown algorithm: return the input unchanged
        }
        return strIn;
    }

    public static String MD5(String strIn) {
        return(digest(strIn, "MD5"));
    }
    public static String SHA512(String strIn) {
        return(digest(strIn, "SHA-512"));
    }
    public static String SHA256(String strIn) {
        return(digest(strIn, "SHA-256"));
    }

    // Utility
    private static String byteArrayToHex(byte[] arrBytes) {
        // Builds the output by repeated concatenation, two characters per byte, so SHA-256 gives
        // 64 characters.
        String strOut = "";
        int i;
        int j;
        char[] arrHexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        for (byte intByte : arrBytes) {
            // Adding 256 and masking maps a signed byte to 0 to 255; for example -1 becomes 255,
            // which is "ff".
            i = ((intByte + 256) & 255);
            j = i >> 4;
            i = i & 15;
            strOut += (arrHexDigits[j] + "") + arrHexDigits[i];
        }
        return strOut;
    }

}
