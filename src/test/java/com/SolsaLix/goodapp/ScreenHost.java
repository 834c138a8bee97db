package com.SolsaLix.goodapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** The host's part: the launcher opens a screen, the system binds AudioService and starts it with the screen's intents. */
final class ScreenHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service = Robolectric.setupService(AudioService.class);

    ScreenHost() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** Hands the intents the app started on to AudioService, as the system does; returns the last one. */
    Intent deliver() {
        Intent last = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
            last = intent;
            idle();
        }
        return last;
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
