/*
 * Glide module that sets bitmap decoding to ARGB_8888 and registers no extra components.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder glideBuilder)
    {
        // Decode bitmaps as ARGB_8888
        glideBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Empty, so Glide keeps its default components.
     */
    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }
}
