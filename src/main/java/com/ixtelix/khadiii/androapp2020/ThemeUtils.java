/*
 * Reads colors and resources from a Context's theme through TypedValue and TypedArray, builds a
 * copy of a theme with an overlay applied, and fades a color. obtainTheme returns the kind of
 * theme that getTextColor and getInactiveColor take.
 */
package com.ixtelix.khadiii.androapp2020;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public class ThemeUtils {

    /** The color the context's theme gives the attribute, 0 when unresolved. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so value ends up holding either the literal color or
        // the resource it points to.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // A literal color such as #AARRGGBB is stored directly in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // Otherwise the value is a color resource, possibly a state list, and its default
            // color, used when no state matches, is returned.
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return 0;
    }

    /** The resource the context's theme gives the attribute (e.g. a style), 0 when unresolved. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // After references are followed, resourceId holds the last resource referenced. An
        // unresolved reference leaves it in data.
        if (value.resourceId != 0) return value.resourceId;
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The context's theme with the given theme (overlay) applied on top. */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts as a copy of the context's theme, so applying the overlay leaves
        // the context's own theme unchanged.
        theme.setTo(context.getTheme());
        // force is true, so the overlay's values replace attributes that are already set.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // Black is returned when the theme lacks the attribute.
            return array.getColor(0, Color.BLACK);
        } finally {
            // The array goes back to the pool here and must not be read afterwards.
            array.recycle();
        }
    }

    /** The active color at half its alpha. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        // The RGB bits are kept and alpha is halved. Example: 0xFF336699 has alpha 255, and 255 /
        // 2 = 127, giving 0x7F336699.
        return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
    }
}
