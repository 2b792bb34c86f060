/*
 * Runs the same checks against the playlist manager of each of four screens, found by reflection
 * as "<screen>_PlaylistManager". An RSS feed served by LocalServer is expanded into the current
 * playlist and saved, and the saved file is loaded back and saved again under another name. A
 * truncated file must end the load with an error status. Each action goes through run, which hands
 * one intent straight to the IntentService and collects the broadcasts it sent. The current
 * playlist is read and set through the manager's static getCurrentPlaylist and setCurrentPlaylist.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String EXTRA = "com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.";
    /**
     * The feed has three items; the middle one has no enclosure, and only the first carries a type
     * and a description.
     */
    static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>BTS Podcast</title><itunes:author>Misavio</itunes:author>"
            + "<image><url>http://media.example.com/bts/cover.png</url><title>Cover</title></image>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://media.example.com/bts/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://media.example.com/bts/ep2.mp3\"/></item>"
            + "</channel></rss>";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Parameters are named by "{0}", so each run shows the screen under test.
        return Arrays.asList(new Object[][] {{"Audio263650"}, {"Audio263652"}, {"Audio263653"}, {"Audio263654"}});
    }

    private final String screen;
    private final LocalServer server;

    public PlaylistManagerTest(String screen) throws Exception {
        this.screen = screen;
        // A server is made per test instance and closed after each test, since it also sets the
        // JVM's proxy.
        server = new LocalServer().serve("/bts/podcast.xml", "application/rss+xml", FEED);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Hands one intent to the manager as the system would, and returns the broadcasts it sent. */
    static List<String> run(String screen, String action, Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        @SuppressWarnings("unchecked")
        Class<IntentService> manager = (Class<IntentService>) Class.forName(
                "com.misavio.laguBTSkorea.BTSkorea." + screen + "_PlaylistManager");
        // Copying the extras intent keeps its extras; only the action, built from the screen name,
        // and the target class are set.
        Intent intent = new Intent(extras).setAction(
                "com.misavio.laguBTSkorea.BTSkorea." + screen + ".PlaylistManager.action." + action);
        intent.setClass(app, manager);
        // Broadcasts are cleared first, so the returned list holds only those sent for this
        // intent.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Each broadcast is named by the part after its last dot, plus ":" and the STATUS
            // extra when present, e.g. "PLAYLIST_NOT_LOADED:ERROR_LOADING".
            String name = broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
            sent.add(broadcast.hasExtra(EXTRA + "STATUS") ? name + ":" + broadcast.getStringExtra(EXTRA + "STATUS") : name);
        }
        return sent;
    }

    static Intent expansion(String fileName) {
        // Every screen is given the Audio263652 resource arrays, so the expected playlist is the
        // same whichever manager runs.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio263652_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio263652_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio263652_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio263652_track_types)
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist current() throws Exception {
        return (Playlist) Class.forName("com.misavio.laguBTSkorea.BTSkorea." + screen + "_PlaylistManager")
                .getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        Class.forName("com.misavio.laguBTSkorea.BTSkorea." + screen + "_PlaylistManager")
                .getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    @Test
    public void expandsAFeedSavesAndLoadsIt() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.key = screen + "/playlist";
        setCurrent(builder.build());

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(screen, "EXPAND", expansion("list.json")));
        Playlist expanded = current();
        // Four entries are expected: Episode 1 at index 2, Episode 2's address at index 3, and the
        // feed item without an enclosure not counted.
        assertEquals(4, expanded.size());
        assertEquals("Episode 1", expanded.getItem(2).title);
        assertEquals("http://media.example.com/bts/ep2.mp3", expanded.indexOf(3));
        assertTrue(expanded.getItem(3).isDownloadable());
        assertEquals("BTS Podcast", expanded.name);
        assertEquals("Misavio", expanded.creator);
        assertEquals("http://media.example.com/bts/cover.png", expanded.artwork);
        // The folder is expected to be the screen's name.
        assertEquals(screen, expanded.folder);

        // With the current playlist cleared, the playlist read afterwards comes from list.json.
        setCurrent(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list.json")));
        assertTrue(current().isSameAs(expanded));
        assertEquals("BTS Podcast", current().name);

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(screen, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "copy.json")));
    }

    @Test
    public void anUnreadableSavedPlaylistEndsTheLoad() throws Exception {
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.json", 0)) {
            // The JSON array is left open, so parsing fails and the load reports ERROR_LOADING.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"),
                run(screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "bad.json")));
    }
}
