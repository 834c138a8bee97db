package com.SolsaLix.goodapp;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

// Can be used to modify global settings for the Glide library
public class GlideConfiguration implements a {

    /**
     * Only the decode format is changed; this method leaves every other builder setting untouched.
     */
    @Override
    public final void a(GlideBuilder builder) {

        // Preferring ARGB_8888 enables higher quality images.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
