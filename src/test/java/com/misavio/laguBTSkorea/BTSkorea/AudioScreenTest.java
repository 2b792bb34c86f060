/*
 * Tests the Audio263650 screen against the playback service held by ScreenHarness. Tapped rows
 * start playback, and the title, times and play or pause controls follow. Next, previous and the
 * repeat indicator decide which track comes after one ends. Shuffle and repeat choices are written
 * to shared preferences, and sharing, track info and the notification sound act on the chosen row.
 * Each action is followed by run so that the service and the screen agree before any assertion.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest extends ScreenHarness {
    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() {
        Audio263650 screen = open(R.id.audio_263650, Audio263650.class);
        RecyclerViewTaps.tap(screen, 1);
        run();
        assertTrue(service.isPlaying());
        assertEquals("Butter", text(screen, R.id.track_title));
        // The tapped track lasts about two seconds, and the total is shown as minutes and seconds.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag: the service seeks to 1500 ms,
        // shown as 0:01 because the partial second is dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play));

        pick(screen, 0, R.id.stop);
        run();
        assertTrue(service.isStopped());
    }

    @Test
    public void tracksMoveOnByTheRepeatMode() {
        Audio263650 screen = open(R.id.audio_263650, Audio263650.class);
        // A freshly opened screen leaves "Spring Day", at index 0, in the service.
        assertEquals("Spring Day", service.getTrackTitle());
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Butter", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // First click of the repeat indicator: when the track ends, index 0 plays again and
        // playback continues.
        screen.findViewById(R.id.indicator_repeat).performClick();
        endTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // Second click: row 3 is played and, when it ends, playback goes on from index 0.
        screen.findViewById(R.id.indicator_repeat).performClick();
        RecyclerViewTaps.tap(screen, 3);
        run();
        endTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Third click: ending row 3 stops the service and the screen offers play again.
        screen.findViewById(R.id.indicator_repeat).performClick();
        RecyclerViewTaps.tap(screen, 3);
        run();
        endTrack();
        assertTrue(service.isStopped());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatChoicesAreKept() {
        Audio263650 screen = open(R.id.audio_263650, Audio263650.class);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        pick(screen, 0, R.id.repeat_mode_all);
        // Choices are kept in the "AudioActivity" preferences as enum names, and the service is
        // switched to the same modes.
        android.content.SharedPreferences kept = app.getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity", 0);
        assertEquals("SHUFFLE", kept.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void sharingNamesWhatIsPlaying() {
        Audio263650 screen = open(R.id.audio_263650, Audio263650.class);
        pick(screen, 0, R.id.share);
        // An asset track is shared by title only; the web track and the live stream also carry
        // their addresses.
        assertEquals("Listening to Spring Day", sharedText(screen));
        RecyclerViewTaps.tap(screen, 2);
        run();
        pick(screen, 0, R.id.share);
        assertEquals("Listening to Dynamite http://media.example.com/bts/dynamite.ogg", sharedText(screen));
        pick(screen, 4, 3);
        assertEquals("Listening to K-Pop Radio http://stream.example.com:8000/", sharedText(screen));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfAWebTrack() throws Exception {
        // Every asset descriptor is read under the key "asset", so the artist and year registered
        // here become the asset track's tags; no album is registered, so that field stays empty.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "BTS");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Audio263650 screen = open(R.id.audio_263650, Audio263650.class);
        pick(screen, 6, 0);
        assertEquals("BTS", infoText(R.id.artist_text));
        assertEquals("2020", infoText(R.id.year_text));
        assertEquals("", infoText(R.id.album_text));
        // The description is not registered with the retriever above.
        assertEquals("Acoustic intro", infoText(R.id.description_text));

        // Tags of a web track are looked up under its URL, so this album reaches the Dynamite row.
        ShadowMediaMetadataRetriever.addMetadata("http://media.example.com/bts/dynamite.ogg",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "BE");
        ShadowDialog.getLatestDialog().dismiss();
        pick(screen, 6, 2);
        infoText(R.id.title_text);
        assertEquals("BE", screen.trackInfoAlbum);
    }

    @Test
    public void trackInfoShowsALiveStreamsFiguresAndRemembersABadPage() throws Exception {
        Audio263650 screen = open(R.id.audio_263650, Audio263650.class);
        try (LocalServer server = new LocalServer()) {
            // The stream page's fields map to the figures asserted below: 12 listeners, 9 unique,
            // a peak of 40, a maximum of 100, a bitrate of 128 kbps, and the song title last.
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Idol</body></html>");
            pick(screen, 6, 3);
            assertEquals("K-Pop Radio\n\nIdol", infoText(R.id.title_text));
            assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                    + "Max listeners: 100\nBitrate: 128 kbps", infoText(R.id.shoutcast_text));

            server.serve("/7.html", "text/html", "<html><body>Not found</body></html>");
            ShadowDialog.getLatestDialog().dismiss();
            pick(screen, 6, 3);
            infoText(R.id.title_text);
            // A bad page shows the track without figures, and its stream is remembered.
            assertEquals("K-Pop Radio", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
            assertEquals("http://stream.example.com:8000/", screen.lastErrorHtml);
        }
    }

    @Test
    public void aSoundIsSetOnceAllowedButNotFromALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted and both permissions granted, the only refusal left to hit is the
        // live-stream check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        Audio263650 screen = open(R.id.audio_263650, Audio263650.class);
        pick(screen, 2, 3);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        pick(screen, 2, 1);
        // A non-stream row starts SetRingtoneService to set the sound.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        // Earlier broadcasts are cleared, so index 0 below is the one this service sends.
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs the service's work on this thread, so the broadcast and the setting
        // exist when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, request).create().handleIntent();
        assertEquals("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_SET",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
    }
}
