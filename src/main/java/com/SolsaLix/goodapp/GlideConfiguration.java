package com.SolsaLix.goodapp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// Can be used to modify global settings for the Glide library
public class GlideConfiguration implements GlideModule {

    /**
     * Only the decode format is changed; this method leaves every other builder setting untouched.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {

        // Preferring ARGB_8888 enables higher quality images.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
