package com.dranenex.rayyanstudio;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    @Override
    public final void a(f_2 resultBuilder)
    {
        // Decode bitmaps as ARGB_8888, four bytes per pixel with alpha kept.
        resultBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
