package com.welbelia.mobile.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Looks resources up by name, for names built at run time such as "tab_title_" + key.
 */
public class ResourceUtils {

    /**
     * Throws Resources.NotFoundException when no string has that name.
     */
    public static String getString(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return ctx.getString(id);
    }

    /**
     * Throws Resources.NotFoundException when no drawable has that name.
     */
    public static Drawable getDrawable(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        return ContextCompat.getDrawable(ctx, id);
    }
}
