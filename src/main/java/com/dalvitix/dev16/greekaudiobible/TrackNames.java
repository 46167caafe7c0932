package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.content.res.Resources;

/**
 * Names a screen's track for the text it shares when nothing else names it.
 */
public final class TrackNames {

    private TrackNames() {
    }

    /**
     * @param context the screen (AudioNNNNN), whose data is R.array.AudioNNNNN_track_titles
     * @return the title of the screen's track at the index, or the screen's title
     *         (R.string.AudioNNNNN_activity_title) when it has no track there
     */
    public static String getName(Context context, int index) {
        Resources res = context.getResources();
        String screen = context.getClass().getSimpleName();
        int titlesId = res.getIdentifier(screen + "_track_titles", "array", context.getPackageName());

        if (titlesId != 0 && index >= 0 && index < res.getStringArray(titlesId).length) {
            return res.getStringArray(titlesId)[index];
        }
        int titleId = res.getIdentifier(screen + "_activity_title", "string", context.getPackageName());

        return titleId != 0 ? res.getString(titleId) : screen;
    }
}
