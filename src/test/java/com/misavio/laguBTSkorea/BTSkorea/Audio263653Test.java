/*
 * Drives the Audio263653 screen through the harness. A tapped row is played by the shared playback
 * service, and the refresh menu item starts the playlist manager's expand action. The download and
 * delete items send intents to the cache service, and the track info dialog reads tags through the
 * shadowed metadata retriever. Each test opens a screen, acts by taps or menu picks, and calls run
 * before asserting.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio263653Test extends ScreenHarness {
    @Test
    public void theScreenHearsTheServiceAndItsManager() {
        // Tapping row 1 and running the queue should load "Blood Sweat and Tears" into the service
        // and switch the controls to show pause.
        Audio263653 screen = open(R.id.audio_263653, Audio263653.class);
        RecyclerViewTaps.tap(screen, 1);
        run();
        assertEquals("Blood Sweat and Tears", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        // A fresh screen leaves the track that the service is playing alone.
        open(R.id.audio_263653, Audio263653.class);
        assertEquals("Blood Sweat and Tears", service.getTrackTitle());

        pick(screen, 0, R.id.refresh);
        // peekNextStartedService reads the intent without taking it off the queue of started
        // services.
        assertEquals("com.misavio.laguBTSkorea.BTSkorea.Audio263653.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        run();
        assertEquals(PlaylistManagerStatus.SAVED, Audio263653_PlaylistManager.readStatus(app));
    }

    @Test
    public void downloadAndDeleteReachTheCacheService() {
        // Binding to the cache service is refused here, and the download and delete requests below
        // are then read back as started-service intents.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Audio263653 screen = open(R.id.audio_263653, Audio263653.class);
        pick(screen, 12, 2);
        // getNextStartedService removes the intent it returns, so the later call reads the delete
        // request rather than this one.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals("http://media.example.com/bts/life-goes-on.ogg",
                download.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI"));
        pick(screen, 19, 2);
        assertEquals("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DELETE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void trackInfoShowsTagsAndClosesWithNoPendingTrack() throws Exception {
        // Every asset file descriptor maps to the key "asset", so the artist registered under that
        // key is what the dialog reads for the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "BTS");
        Audio263653 screen = open(R.id.audio_263653, Audio263653.class);
        pick(screen, 6, 0);
        assertEquals("BTS", infoText(R.id.artist_text));

        ShadowDialog.getLatestDialog().dismiss();
        // With the earlier dialog dismissed and no track pending, calling showDialog(3) directly
        // should end in a toast instead of an info view.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
