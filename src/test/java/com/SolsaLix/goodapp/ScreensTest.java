/*
 * Launches each listed activity through ScreenHost and builds the expected playlist from that
 * screen's string arrays. It then checks the screen's title, RecyclerView rows and control
 * visibility, and renders the decor view to a PNG. Resources are found by names built from the
 * activity's simple class name, so a screen class renamed without its resources fails the lookup.
 * Native graphics mode lets the window actually draw into the bitmap.
 */
package com.SolsaLix.goodapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: opens each screen in the build as the launcher does and writes target/screens/<Screen>.png.
 * Each screen shows its title, its tracks from its arrays and the music controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /**
     * Screens are checked in this order, and each gets a fresh ScreenHost, so one screen's state
     * does not carry into the next.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(Audio307990.class, Audio307992.class, Audio307993.class,
            Audio307994.class);

    @Test
    public void eachScreenOpensWithItsTitleTracksAndControls() throws Exception {
        // The host's part: the device's media player plays each track, two seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        for (Class<? extends Activity> screen : SCREENS) {
            final ScreenHost host = new ScreenHost();
            final Activity activity = host.launch(screen).get();
            final String name = screen.getSimpleName();
            final Playlist tracks;
            // The stub media source stays open only for deliver() and for building the expected
            // playlist; try-with-resources closes it even if either step throws.
            try (AutoCloseable stubMedia = ScreenHost.serveStubMedia()) {
                host.deliver(); // a podcast feed comes in through the screen's playlist manager, expanded
                // Expected tracks come from four parallel arrays named after the screen; for
                // Audio307990 these are Audio307990_track_files, Audio307990_track_titles,
                // Audio307990_track_descriptions and Audio307990_track_types.
                tracks = new Playlist.PlaylistExpander(name, name).expand(array(activity, name + "_track_files"),
                        array(activity, name + "_track_titles"), array(activity, name + "_track_descriptions"),
                        array(activity, name + "_track_types")).build();
            }

            assertEquals(activity.getString(activity.getResources().getIdentifier(
                    name + "_activity_title", "string", activity.getPackageName())), activity.getTitle().toString());
            final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            assertEquals(tracks.size(), list.getAdapter().getItemCount());
            // The item count covers the whole adapter, but titles are compared only for rows the
            // RecyclerView has laid out as children, so rows off screen go unchecked.
            for (int i = 0; i < list.getChildCount(); i++) {
                assertEquals(tracks.getItem(i).title, ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
            }
            // A fresh launch autoplays: pause shows.
            for (int id : new int[] {R.id.pause, R.id.prev, R.id.next, R.id.stop, R.id.seekbar, R.id.indicator_shuffle}) {
                assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            }

            final View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and createBitmap throws on a zero
            // width or height, so the launch must have laid the window out.
            final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            final File png = new File("target/screens/" + name + ".png");
            // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
            // below fails instead.
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // The quality value 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Looks up a string-array resource by name in the app package; getIdentifier gives 0 for an
     * unknown name, and getStringArray then throws Resources.NotFoundException.
     */
    private static String[] array(Activity activity, String name) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(name, "array", activity.getPackageName()));
    }
}
