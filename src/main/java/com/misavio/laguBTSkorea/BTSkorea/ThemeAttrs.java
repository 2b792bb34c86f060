/*
 * Static helpers that read colours and resource ids from a theme. The theme is either the
 * context's own or a copy of it with a style applied. Every colour lookup goes through color,
 * which reads one attribute into a TypedArray and recycles it.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Looks up theme attributes. */
public class ThemeAttrs {
    /** The colour a theme attribute names in the context's theme. */
    public static int getColor(Context context, int attr) {
        // Gives 0, fully transparent, when the theme does not define the attribute.
        return color(context.getTheme(), attr, 0);
    }

    /** The resource a theme attribute names, or 0 when the theme has none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references down to the final value before its
        // resource id is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with a style laid over it. */
    public static Resources.Theme resolveTheme(Context context, int style) {
        // The new theme starts as a copy of the context's theme, so applying the style leaves the
        // context's own theme unchanged. Passing force true lets the style's values replace ones
        // already set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(style, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        // getColor also turns a colour state list into its default colour. recycle returns the
        // array to a shared pool, so the colour is read before it.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
