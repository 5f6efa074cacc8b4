/*
 * Tints a drawable via DrawableCompat; callers must use the returned wrapped drawable, which
 * carries the tint.
 */
package com.welbelia.mobile.util;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public class ImageUtils {

    /**
     * Tints a drawable.
     */
    public static Drawable tintDrawable(Drawable src, int color) {
        src = DrawableCompat.wrap(src);
        DrawableCompat.setTint(src, color);
        return src;
    }
}
