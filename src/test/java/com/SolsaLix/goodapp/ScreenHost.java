package com.SolsaLix.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * The host's part: the launcher opens a screen, the system binds AudioService and starts it with the screen's intents.
 * The user's part: taps and picks on the screen launched last.
 */
final class ScreenHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service = Robolectric.setupService(AudioService.class);
    private ActivityController<? extends Activity> launched;

    ScreenHost() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        launched = controller;
        return controller;
    }

    /** The screen launched last, the re-created one after a re-creation. */
    private Activity screen() {
        return launched.get();
    }

    /** The row, scrolled into view as a user scrolls to it. */
    View row(int position) {
        final RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(screen().getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame lays the list out
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Plays the row at position, scrolls the list back to its top, where that row is out of view, and picks Go to
     * current track: the row comes into view with no toast. After Stop the entry answers "No current track".
     */
    void gotoCurrentTrack(int position) {
        final LinearLayoutManager rows =
                (LinearLayoutManager) ((RecyclerView) screen().findViewById(R.id.recycler)).getLayoutManager();
        row(position).performClick();
        deliver();
        row(0);
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < position);
        ShadowToast.reset();
        shadowOf(screen()).clickMenuItem(R.id.goto_current_track);
        shadowOf(screen().getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(position, rows.findLastCompletelyVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());

        assertTrue(shadowOf(screen()).clickMenuItem(R.id.stop));
        deliver();
        shadowOf(screen()).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", latestToast());
    }

    /** Pauses (the elapsed time blinks), plays on, then drags the seek bar to three quarters of the 3 s track. */
    void pauseResumeAndSeek() {
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        final View elapsed = screen().findViewById(R.id.time_current);
        shadowOf(screen().getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        shadowOf(screen().getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());

        final SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        final float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        idle();
        assertEquals(2250, service.getCurrentPosition(), 100);
        assertEquals("0:02", shown(R.id.time_current));
    }

    /** Turns shuffle on from its button (tinted as play then), then repeat from its button (one song); returns that button. */
    ImageView shuffleOnAndRepeatOne() {
        final ImageView shuffle = (ImageView) screen().findViewById(R.id.indicator_shuffle);
        final ImageView repeat = (ImageView) screen().findViewById(R.id.indicator_repeat);
        final ImageView play = (ImageView) screen().findViewById(R.id.play);
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", latestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", latestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        return repeat;
    }

    void click(int id) {
        screen().findViewById(id).performClick();
        deliver();
    }

    String shown(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks an entry of its context menu; false when the menu has no such entry. */
    boolean choose(int position, int title) {
        row(position).performLongClick();
        idle();
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final Adapter entries = shadowOf(menu).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (screen().getString(title).equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    Menu optionsMenu() {
        return ((Toolbar) screen().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    static void clickOk(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks Track info for the row; returns the info dialog once the lookup has answered. */
    Dialog trackInfo(int position) {
        ShadowDialog.reset();
        assertTrue(choose(position, R.string.audio_context_menu_track_info));
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals(screen().getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The info dialog's sections, each "heading: text", the hidden ones left out. */
    static String sections(Dialog info) {
        String shown = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            final TextView section = (TextView) info.findViewById(id);
            if (section.getVisibility() == View.VISIBLE) {
                shown += "|" + section.getText();
            }
        }
        return shown;
    }

    /**
     * Hands the intents the app started on to AudioService and to Audio307994's playlist manager, as the system
     * does; returns the last one.
     */
    Intent deliver() {
        Intent last = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (Audio307994_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.setupService(Audio307994_PlaylistManager.class).onHandleIntent(intent);
            }
            last = intent;
            idle();
        }
        return last;
    }

    /**
     * The stand-in server: this machine answers http://127.0.0.1:8080/ with the files of stubs/media, through a
     * proxy on a free port. Closing it stops the server and gives the system's proxies back.
     */
    static AutoCloseable serveStubMedia() throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = Files.readAllBytes(Paths.get("stubs/media", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final ProxySelector systemProxies = ProxySelector.getDefault();
        final List<Proxy> proxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return proxy;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return () -> {
            ProxySelector.setDefault(systemProxies);
            server.stop(0);
        };
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's ShadowActivity keeps managed dialogs in a map of its own: its removeDialog leaves the
     * dialog showing and nothing is saved for a re-creation. This shadow lets the platform's code run.
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {

        @ForType(Activity.class)
        interface Platform {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        private Platform platform() {
            return Reflector.reflector(Platform.class, realActivity);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return platform().showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            platform().dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            platform().removeDialog(id);
        }
    }
}
