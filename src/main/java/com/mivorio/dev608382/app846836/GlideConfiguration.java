package com.mivorio.dev608382.app846836;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images as 32-bit ARGB, trading memory for colour and alpha quality.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
