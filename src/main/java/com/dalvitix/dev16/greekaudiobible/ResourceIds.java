package com.dalvitix.dev16.greekaudiobible;

/**
 * Styleable arrays of the widgets, as aapt makes them in R.
 */
final class ResourceIds
{
    static final class StyleableIds
    {
        /**
         * The same array object R holds, not a copy.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
