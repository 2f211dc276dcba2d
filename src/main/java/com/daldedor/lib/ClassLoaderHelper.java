package com.daldedor.lib;

/**
 * Holds the app's class loader, set by the splash and given to Bundles that carry its Parcelables.
 */
public class ClassLoaderHelper {
	public static ClassLoader objClassLoader;
}
