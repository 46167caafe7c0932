package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader, which the screens call to fill their ad layout
 * (R.id.contentAdLayout). It loads nothing and leaves the layout empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load an ad into the layout (may be null); loads nothing. */
    public static void loadAd(Context context, LinearLayout adLayout) {
    }

    /** Would load fresh ads when a screen comes back; does nothing. */
    public static void refresh() {
    }
}
