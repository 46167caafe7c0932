package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from themes, so the player controls can match the toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource (for example a style) that the theme attribute points to, or 0 when the
     *         theme does not set it
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // resolveRefs is true so a chain of attributes is followed to the end, and resourceId is
        // the style itself rather than another attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * @return the colour of the theme attribute (the default colour of a colour list), or
     *         transparent when the theme does not set it
     */
    public static int resolveColor(Context context, int attr) {
        // A one-entry array, so index 0 below is attr.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});

        try {
            return values.getColor(0, Color.TRANSPARENT);
        }
        finally {
            // TypedArrays are pooled. The finally returns it even when getColor throws.
            values.recycle();
        }
    }

    /**
     * @return the context with the given theme laid over its own, as a view styled with it sees it
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return the primary text colour of a themed context: the colour that reads on its background
     */
    public static int getTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * @return the primary colour taken halfway toward the themed context's toolbar background
     *         (colorPrimary), for controls in their "off" state
     */
    public static int getSecondaryColor(Context themedContext, int primaryColor) {
        int background = resolveColor(themedContext, R.attr.colorPrimary);

        // Alpha comes from the primary colour alone. Example: white FFFFFF with a black background
        // gives 7F7F7F.
        return Color.argb(Color.alpha(primaryColor),
            (Color.red(primaryColor) + Color.red(background)) / 2,
            (Color.green(primaryColor) + Color.green(background)) / 2,
            (Color.blue(primaryColor) + Color.blue(background)) / 2);
    }
}
