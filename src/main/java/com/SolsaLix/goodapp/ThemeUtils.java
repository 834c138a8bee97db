/*
 * Static helpers that read colours and resource ids from a context's theme, or wrap a context in
 * another theme. getTextColor and getSecondaryTextColor both build on resolveColor.
 */
package com.SolsaLix.goodapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the current theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute such as colorPrimary holds. */
    static int resolveColor(Context context, int attr) {
        // The array holds one attribute, so its value sits at index 0; an attribute the theme
        // lacks yields the default 0, transparent black.
        final TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            // The finally returns the TypedArray to the framework even when getColor throws; it
            // must not be read after this.
            values.recycle();
        }
    }

    /** The resource a theme attribute refers to, such as a style; 0 when the theme has none. */
    static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, the lookup follows attribute references to the final value; a
        // literal value such as an inline colour leaves resourceId at 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with a theme, such as the toolbar's, laid over its own. */
    static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, which reads on the theme's background. */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed as the theme dims its secondary text: it marks a control that is off. */
    static int getSecondaryTextColor(Context context, int color) {
        // & binds tighter than |, so this keeps the alpha byte of the secondary text colour and
        // the RGB of color. For example, a secondary colour of 0x8A000000 and a color of
        // 0xFF2196F3 give 0x8A2196F3.
        return resolveColor(context, android.R.attr.textColorSecondary) & 0xFF000000 | color & 0x00FFFFFF;
    }
}
