package com.dalvitix.dev16.greekaudiobible;

/**
 * Styleable arrays of the scrim layouts, as aapt makes them in R.
 */
final class StyleResources
{
    static final class StyleableIds
    {
        /**
         * The same array object R holds, not a copy.
         */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
