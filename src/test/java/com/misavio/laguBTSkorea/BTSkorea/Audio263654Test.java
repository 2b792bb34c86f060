/*
 * Exercises the Audio263654 screen. It covers playback of a tapped row, and the download, cancel
 * and delete of one web track through the cache service against a LocalServer. It also covers the
 * track info dialog, both for the tags of an asset and for the figures read from a live stream's
 * page.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio263654Test extends ScreenHarness {
    /**
     * Address the cache status is keyed by; the local server answers it by its path through the
     * proxy.
     */
    static final String TRACK = "http://media.example.com/bts/permission.ogg";

    @Test
    public void theScreenPlaysATappedTrack() {
        Audio263654 screen = open(R.id.audio_263654, Audio263654.class);
        RecyclerViewTaps.tap(screen, 1);
        run();
        assertEquals("Mic Drop", text(screen, R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void group13CancelsTheDownloadAndGroup19DeletesIt() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The 500 ms delay keeps the download in the DOWNLOADING state long enough for the
            // cancel pick to reach it.
            server.serveLate("/bts/permission.ogg", "audio/ogg", "OggS audio", 500);
            Audio263654 screen = open(R.id.audio_263654, Audio263654.class);
            pick(screen, 12, 2);
            runUntil(() -> cache.getStatus(TRACK) == CacheItem.CacheItemState.DOWNLOADING);
            pick(screen, 13, 2);
            runUntil(() -> cache.getStatus(TRACK) == CacheItem.CacheItemState.CANCELLED);

            // Registering the path again replaces the delayed page, so the second download
            // finishes and the file can then be deleted.
            server.serve("/bts/permission.ogg", "audio/ogg", "OggS audio");
            pick(screen, 12, 2);
            runUntil(() -> cache.isCached(TRACK));
            pick(screen, 19, 2);
            runUntil(() -> !cache.isCached(TRACK));
        }
    }

    @Test
    public void trackInfoShowsTagsAndStreamFigures() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        Audio263654 screen = open(R.id.audio_263654, Audio263654.class);
        pick(screen, 6, 0);
        assertEquals("2018", infoText(R.id.year_text));
        ShadowDialog.getLatestDialog().dismiss();

        try (LocalServer server = new LocalServer()) {
            // The stream's page is fetched from /7.html with comma-separated fields; this one is
            // expected to give 3 listeners, 2 unique, and the song title Dynamite as its last
            // field.
            server.serve("/7.html", "text/html", "<html><body>3,1,7,50,2,64,Dynamite</body></html>");
            pick(screen, 6, 3);
            // The returned text is unused here; the screen's trackInfo fields are checked instead.
            infoText(R.id.title_text);
            assertEquals("K-Pop Radio\n\nDynamite", screen.trackInfoTitle);
            assertTrue(screen.trackInfoShoutcast.startsWith("The stream is online\nListeners: 3 (2 unique)"));
        }
    }
}
