package com.misavio.laguBTSkorea.BTSkorea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    AudioService service;

    @Before
    public void startAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens a screen from the launcher, as a user does. */
    <T extends Activity> T open(int button, Class<T> screen) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(button).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        run();
        return activity;
    }

    /** Hands the audio service what the app started, as the system does, and lets the broadcasts arrive. */
    void run() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() {
        Audio263650 screen = open(R.id.audio_263650, Audio263650.class);
        RecyclerViewTaps.tap(screen, 1);
        run();
        assertTrue(service.isPlaying());
        assertEquals("Butter", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play));
    }
}
