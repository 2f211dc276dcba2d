package com.daldedor.lib;

import android.graphics.Color;

public class ColourFunctions  {
	/**
     * Takes a colour and a factor and returns a lighter version of the colour.
     * Factor should be 0.0f to 1.0f where 0.0f would return the same colour and 1.0f would return white.
     * 
     * @param intColour The androidish colour value to be lightened e.g. 0xFFFFFFFF.
     * @param dblFactor Factor to lighten the colour by, should be between 0.0f and 1.0f.
     * @return Integer representing the lighter colour - can be passed straight to setBackgroundColor.
     */
    public static int makeLighter(int intColour, float dblFactor) {
    	// Each channel moves toward 255 by the factor, giving c + (255 - c) * f. For red 100 at
    	// 0.5 that is 50 + 127.5, which truncates to 177.
    	int intRed   = (int) (((Color.red(intColour)   * (1f - dblFactor)/255f) + dblFactor) * 255f);
    	int intGreen = (int) (((Color.green(intColour) * (1f - dblFactor)/255f) + dblFactor) * 255f);
    	int intBlue  = (int) (((Color.blue(intColour)  * (1f - dblFactor)/255f) + dblFactor) * 255f);
    	
    	// Alpha is kept unchanged, and only the colour channels are lightened.
    	return Color.argb(Color.alpha(intColour), intRed, intGreen, intBlue);
    }
}
