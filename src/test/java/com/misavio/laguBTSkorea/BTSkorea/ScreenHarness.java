/*
 * Base for screen tests that drives the app as the system would. Before each test it creates the
 * audio, cache and download services and registers the binders bindService should hand back. open
 * then starts MainActivity, clicks a launcher button and builds the screen it started. run pumps
 * the main looper and passes each started service intent to the matching service object, or, for
 * loaders, savers and playlist managers, to a fresh IntentService. Tests call run after each
 * action, and runUntil for work finishing on other threads.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Opens the app's screens and runs its services as the system would. */
abstract class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    AudioService service;
    AudioCacheService cache;
    FileDownloader downloader;
    /** The screen opened last, to turn it as a rotation does. */
    ActivityController<? extends Activity> controller;

    /** The app's services, as the system would run them: bound ones answer their binders. */
    @Before
    public void startAudioService() {
        // Every media source reports 2000 ms duration and no preparation delay; endTrack relies on
        // that length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache is matched by its intent and AudioService by its component, so every bind
        // returns these same instances and tests can inspect them.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The downloader is never bound; it is reached only through intents handed over in run.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    /** Opens a screen from the launcher, as a user does. */
    <T extends Activity> T open(int button, Class<T> screen) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(button).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Fails the test at once if the button started a different screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        controller = opened;
        // Delivers whatever services the screen started during its setup.
        run();
        return opened.get();
    }

    /** Hands the services what the app started, as the system does, and lets the broadcasts arrive. */
    @SuppressWarnings("unchecked")
    void run() {
        // At most 50 rounds, so a service that keeps starting others cannot loop forever. Idling
        // first lets posted work and broadcasts go out before the next intent is taken.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && started.getAction() != null) {
                cache.onStartCommand(started, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                downloader.onStartCommand(started, 0, 1);
            } else if (name.endsWith("Loader") || name.endsWith("Saver") || name.endsWith("_PlaylistManager")) {
                try {
                    Robolectric.buildIntentService((Class<android.app.IntentService>) Class.forName(name), started)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Runs the app until a condition holds, for work on other threads. */
    void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about 4 s, before the final assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            run();
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Picks an item of a track's context menu or of the options menu. */
    static boolean pick(Activity screen, int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        // Group 0 means the options menu; any other group goes to the context menu handler.
        return group == 0 ? screen.onOptionsItemSelected(item) : screen.onContextItemSelected(item);
    }

    /** Waits for a background lookup, then returns the track info dialog's text for a view. */
    static String infoText(int id) throws InterruptedException {
        // Waits up to 100 × 20 ms for a shown dialog that already holds title_text, i.e. one whose
        // content has been filled in.
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(id);
        // A hidden field reads as an empty string; a visible one must be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    void endTrack() {
        // 2100 ms is past the 2000 ms track length set in startAudioService, so the track
        // completes. run then handles what completion started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        run();
    }

    String sharedText(Activity screen) {
        // Takes the next activity the screen started and requires it to be a send action.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
