package com.dalvitix.dev16.greekaudiobible;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Applies app-wide settings to the Glide builder.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    @Override
    public final void a(f_2 glideBuilder)
    {
        // Decode bitmaps as ARGB_8888
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
