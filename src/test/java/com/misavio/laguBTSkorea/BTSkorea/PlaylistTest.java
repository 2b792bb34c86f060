/*
 * Exercises Playlist under Robolectric: shuffle order with and without repeat, which resource
 * lists count as expandable, how resource arrays become tracks, and how load, stale load, failing
 * expansion and cancel each end in their own status. threeTracks builds a fixed three-track
 * playlist already on index 0, so each check starts from a known current track. The status checks
 * reuse PlaylistManagerTest's run helper and extra prefix. They also share the manager's static
 * current playlist and the saved old.json between steps, so the order of steps inside that test
 * matters.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import static com.misavio.laguBTSkorea.BTSkorea.PlaylistManagerTest.EXTRA;
import static com.misavio.laguBTSkorea.BTSkorea.PlaylistManagerTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds three asset tracks with parallel file, title, description and type arrays, then
     * selects the first one. Without setCurrentIndex(0) there would be no current track: the
     * loaded list in plainEntriesBecomeOneTrackEach reports -1 until an index is set.
     */
    private static Playlist threeTracks(Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio263650/list", "List");
        builder.playlistMode = mode;
        builder.repeatMode = repeat;
        Playlist playlist = builder.addTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void shuffledPlaylistsPlayEveryTrackOnceARound() {
        Playlist off = threeTracks(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.OFF);
        Set<Integer> played = new HashSet<>(Arrays.asList(off.getCurrentIndex()));
        // With repeat OFF, advance returns false once the last track is passed. Every advance
        // before that must reach an index not yet played, since add returns false on a duplicate.
        while (off.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(off.getCurrentIndex()));
        }
        assertEquals(3, played.size());

        Playlist all = threeTracks(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Two advances finish the first round of three from the current track, so each pass of the
        // loop below covers exactly one fresh round.
        all.advance(Playlist.AdvanceReason.TRACK_ENDED);
        all.advance(Playlist.AdvanceReason.TRACK_ENDED);
        // Past the last track a new round starts in a new order; 20 rounds all in one order are no chance.
        Set<String> orders = new HashSet<>();
        for (int round = 0; round < 20; round++) {
            played.clear();
            String order = "";
            for (int i = 0; i < 3; i++) {
                // With ALL_TRACKS, advance keeps returning true even where a round ends.
                assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
                played.add(all.getCurrentIndex());
                // Each round is kept as a digit string, e.g. "201" for indices 2, 0, 1, so the set
                // counts distinct orders.
                order += all.getCurrentIndex();
            }
            assertEquals(3, played.size());
            orders.add(order);
        }
        assertTrue(orders.size() > 1);
    }

    @Test
    public void onlyAPodcastEntryMakesAPlaylistExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio263652_track_types, R.array.Audio263652_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio263650_track_types, R.array.Audio263650_track_files));
    }

    @Test
    public void plainEntriesBecomeOneTrackEach() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio263650/playlist";
        Playlist playlist = builder.loadResources(app, R.array.Audio263650_track_files, R.array.Audio263650_track_titles,
                R.array.Audio263650_track_descriptions, R.array.Audio263650_track_types).build();
        // Loading leaves no current track, hence the -1 checked last. The four entries cover an
        // asset at 0, a downloadable entry at 2, and a live source at 3 that is not downloadable.
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).source.isLive());
        assertFalse(playlist.getItem(3).isDownloadable());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void loadsAndExpansionsEndInTheirOwnStatus() throws Exception {
        Intent missing = new Intent().putExtra(EXTRA + "FILENAME", "missing.json");
        // run returns the statuses the action produced, and a missing file yields only NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run("Audio263650", "LOAD", missing));

        Audio263650_PlaylistManager.setCurrentPlaylist(threeTracks(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        run("Audio263650", "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "old.json"));
        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS below, so the
        // load reports STALE instead of loading it.
        Thread.sleep(5);
        Intent stale = new Intent().putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run("Audio263650", "LOAD", stale));

        // The expansion runs while a LocalServer is open, and the server is closed right after by
        // try-with-resources. The expected outcome is still ERROR_EXPANDING.
        try (LocalServer server = new LocalServer()) {
            assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"),
                    run("Audio263650", "EXPAND", PlaylistManagerTest.expansion("new.json")));
        }

        Intent load = new Intent("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.action.LOAD")
                .setClass(app, Audio263650_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "old.json");
        Audio263650_PlaylistManager manager = Robolectric.buildIntentService(Audio263650_PlaylistManager.class, load).create().get();
        // CANCEL goes through onStartCommand before the LOAD is handled, so the later
        // onHandleIntent already sees the cancel. It must end in CANCELLED_LOADING rather than
        // loading old.json.
        manager.onStartCommand(new Intent("com.misavio.laguBTSkorea.BTSkorea.Audio263650.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio263650_PlaylistManager.getStatus(app));
    }
}
