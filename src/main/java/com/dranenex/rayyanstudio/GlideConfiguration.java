/*
 * A Glide module that asks Glide to prefer the ARGB_8888 bitmap decode format; registerComponents
 * adds nothing, so Glide's own loaders stay as they are.
 */
package com.dranenex.rayyanstudio;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder resultBuilder)
    {
        resultBuilder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }
}
