/*
 * Decodes a small solid-colour JPEG through Glide and checks that the bitmap comes out as
 * ARGB_8888. A JPEG has no alpha and Glide's default would pick a smaller format, so this shows
 * the configured decode format is in effect.
 */
package com.SolsaLix.goodapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes compress and decode work on real pixel data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {

    @Test
    public void glideTakesTheManifestModuleAndDecodesOpaqueImagesAsArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        final FutureTarget<Bitmap> target = Glide.with(context).load(jpeg.toByteArray()).asBitmap().into(8, 8);
        // Polls at most 500 times, 10 ms apart (about five seconds), idling the main looper each
        // round because Glide finishes the request there.
        for (int i = 0; i < 500 && !target.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // get runs on another thread because Glide's FutureTarget refuses to block on the main
        // thread.
        Bitmap decoded = Executors.newSingleThreadExecutor().submit((java.util.concurrent.Callable<Bitmap>) target::get).get();
        assertEquals(Bitmap.Config.ARGB_8888, decoded.getConfig());
    }
}
