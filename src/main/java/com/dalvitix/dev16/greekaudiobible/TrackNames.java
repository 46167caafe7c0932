package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;

/**
 * Names a screen's track by its index in the screen's own title array (R.array.NAME_track_titles
 * for a screen class NAME).
 */
public final class TrackNames {

    private TrackNames() {
    }

    /** @return the title of the screen's track at index, or the app's name when there is none */
    public static String getName(Context context, int index) {
        // The array name follows the context's class: a screen Audio239626 reads
        // Audio239626_track_titles. With no such array the list is empty.
        int titlesId = context.getResources().getIdentifier(
            context.getClass().getSimpleName() + "_track_titles", "array", context.getPackageName());
        String[] titles = titlesId != 0 ? context.getResources().getStringArray(titlesId) : new String[0];

        // A negative or too large index gets the app's name, as does any index when the array is
        // missing.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
