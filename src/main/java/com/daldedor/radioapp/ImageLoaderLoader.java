package com.daldedor.radioapp;

import android.content.Context;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.daldedor.lib.ImageFunctions;

/**
 * contains code used to manage initialisation of ImageLoader class
 */
public class ImageLoaderLoader
{
    /**
     * helper function to get instance of ImageLoader and ensure that it has been configured
     * @param objContext
     * @return
     */
    public static ImageLoader getInstance(Context objContext)
    {
        // This is a process-wide singleton. The first caller's configuration applies from then on,
        // and later calls just reuse it.
        ImageLoader objImageLoader = ImageLoader.getInstance();

        // init ImageLoader if not already inited
        if (!objImageLoader.isInited()) {
            DisplayImageOptions objDisplayImageOptions = ImageFunctions.getCommonDisplayImageOptions().build();

            // A weak memory cache lets the garbage collector reclaim bitmaps. The disk cache is 50
            // * 1024 * 1024 = 52,428,800 bytes.
            ImageLoaderConfiguration objConfig = new ImageLoaderConfiguration
                    .Builder(objContext)
                    .defaultDisplayImageOptions(objDisplayImageOptions)
                    .memoryCache(new WeakMemoryCache())
                    .diskCacheSize(50 * 1024 * 1024)
                    .build();

            // init ImageLoader with configuration from above
            objImageLoader.init(objConfig);
        }

        return objImageLoader;
    }
}
