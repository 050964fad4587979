/*
 * Holds what the activities share: the font that the launcher loads and the editor reads, and the
 * sample-size rule used to decode large bitmaps at a reduced size.
 */
package com.syvitro.ghostvideomaker.scarymovie;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;

public class syvitro_Utils {

    // The app's font, loaded by the launcher from fonts/ghost.ttf and read by the editor.
    public static Typeface face;

    // The largest power of two that, as a decode sample size, keeps both sides of the image at
    // least as large as the requested ones.
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Halves are tested, so doubling stops before either decoded side falls below the request;
        // e.g. 2560x1440 for 640x360 passes at 1 and 2, fails at 4, returns 4.
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        int inSampleSize = 1;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
