/*
 * Robolectric tests of the Audio263652 screen against a local server that serves the podcast feed
 * from PlaylistManagerTest. The first test plays, switches, pauses, shares and opens track info
 * through the screen. The second recreates the screen while a track info lookup is open. Helpers
 * such as open, run, pick, text and controller come from ScreenHarness.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio263652Test extends ScreenHarness {
    @Test
    public void theExpandedPodcastStartsOnOpenAndPlays() throws Exception {
        // Every file-descriptor data source is mapped to the key "asset". Whatever track the
        // retriever reads, it then finds the album registered on the next line.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Map of the Soul");
        try (LocalServer server = new LocalServer()) {
            server.serve("/bts/podcast.xml", "application/rss+xml", PlaylistManagerTest.FEED);
            Audio263652 screen = open(R.id.audio_263652, Audio263652.class);
            // A stopped service starts the first track of a freshly opened screen.
            assertEquals("Fake Love", text(screen, R.id.track_title));
            assertTrue(service.isPlaying());

            // Tapping the row at position 2 switches to Episode 1. run lets pending main-thread
            // work finish, so the title and buttons show the new state before they are checked.
            RecyclerViewTaps.tap(screen, 2);
            run();
            assertEquals("Episode 1", text(screen, R.id.track_title));
            screen.findViewById(R.id.pause).performClick();
            run();
            // After pausing, the play button is shown.
            assertTrue(shown(screen, R.id.play));

            pick(screen, 0, R.id.share);
            // The shared text joins the playing track's title and its media URL.
            assertEquals("Listening to Episode 1 http://media.example.com/bts/ep1.mp3", sharedText(screen));

            pick(screen, 6, 1);
            // The album shown is the one registered for the "asset" key at the start of the test.
            assertEquals("Map of the Soul", infoText(R.id.album_text));
        }
    }

    @Test
    public void trackInfoOpensWhenTheScreenTurnsBeforeItsListIsLoaded() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/bts/podcast.xml", "application/rss+xml", PlaylistManagerTest.FEED);
            pick(open(R.id.audio_263652, Audio263652.class), 6, 0);
            // recreate rebuilds the activity as a configuration change does, and controller.get
            // then gives the new instance.
            controller.recreate();
            // The system brings the open lookup dialog back on the new screen.
            Audio263652 turned = (Audio263652) controller.get();
            turned.showDialog(3);
            run();
            // The lookup on the new screen answers with the first track's title.
            assertEquals("Fake Love", turned.trackInfoTitle);
        }
    }
}
