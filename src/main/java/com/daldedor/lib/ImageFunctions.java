package com.daldedor.lib;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageFunctions {
    /**
     * Unbinds all drawables on a given view.
     *
     * @param objRootView The view to unbind drawables on.
     */
    public static void unbindDrawables(View objRootView) {
        if (objRootView != null) {
            if (objRootView.getBackground() != null) {
                objRootView.getBackground().setCallback(null);
            }
            if (objRootView instanceof ViewGroup) {
                // Children are unbound before removeAllViews(), because after removal
                // getChildCount() would return 0.
                for (int i = 0; i < ((ViewGroup) objRootView).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) objRootView).getChildAt(i));
                }
                // AdapterView does not support removeAllViews
                if (!(objRootView instanceof AdapterView)) {
                    // Any exception from removeAllViews() is ignored, and the rest of the tree has
                    // already been unbound.
                    try {
                        ((ViewGroup) objRootView).removeAllViews();
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Set up the common options used for loading images via the library Universal Image Loader.
     *
     * @return DisplayImageOptions.Builder with common options already set, just add the ones you need and then use build() to create the DisplayImageOptions to pass to the image loader.
     */
    public static DisplayImageOptions.Builder getCommonDisplayImageOptions() {
        // Disk caching is on and memory caching is off. RGB_565 uses 2 bytes per pixel instead of
        // 4 and has no alpha channel.
        return new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(false)
            .bitmapConfig(Bitmap.Config.RGB_565);
    }
}
