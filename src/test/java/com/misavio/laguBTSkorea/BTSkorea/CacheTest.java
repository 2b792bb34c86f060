/*
 * Runs the audio cache service against a LocalServer that answers for the media host. Downloads,
 * refusals, cancels and deletes are sent as intents, then followed through the service's status
 * broadcasts and the files under the cache directory. It also checks that the cache map survives a
 * save and a load through a named file, and that "Download and play" plays the cached copy.
 * Opening a screen must drop a cached flag whose file is gone. JUnit builds a new instance per
 * test, so each test gets its own server, closed afterwards.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest extends ScreenHarness {
    static final String TRACK = "http://media.example.com/bts/dynamite.ogg";
    /**
     * Prefix shared by the cache actions, broadcasts and extras.
     */
    static final String P = "com.misavio.laguBTSkorea.BTSkorea.";
    final LocalServer server;

    public CacheTest() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The cache service's own broadcasts so far, each as its name and status. */
    List<String> cacheBroadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(P + "AudioCache.broadcast.")) {
                String status = intent.getStringExtra(P + "extra.STATUS");
                // The name is cut after the prefix plus "AudioCache.broadcast.", which is 21
                // characters, so P + "AudioCache.broadcast.DOWNLOADED" yields "DOWNLOADED"; a
                // STATUS extra is appended after a colon.
                sent.add(intent.getAction().substring(P.length() + 21) + (status != null ? ":" + status : ""));
            }
        }
        return sent;
    }

    void send(String action) {
        // The track travels as the FROM_URI extra, and run then lets the service handle the start.
        app.startService(new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", TRACK));
        run();
    }

    @Test
    public void aDownloadLandsInTheCacheAndIsDeleted() throws Exception {
        server.serve("/bts/dynamite.ogg", "audio/ogg", "OggS audio");
        send("DOWNLOAD");
        runUntil(() -> cache.isCached(TRACK));
        // A status change is broadcast before each state's own broadcast, and QUEUED has no
        // broadcast of its own.
        assertEquals(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), cacheBroadcasts());
        File file = new File(cache.getPath(TRACK));
        // Downloads are written to an "audio" folder inside the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertTrue(file.exists());

        send("DELETE");
        runUntil(() -> !cache.isCached(TRACK));
        assertFalse(file.exists());
        // After deletion the item is still known, with status READY.
        assertEquals(CacheItem.CacheItemState.READY, cache.getStatus(TRACK));
    }

    @Test
    public void aWebPageIsRefusedAndADownloadCanBeCancelled() throws Exception {
        // An HTML answer in place of audio should end the download in ERROR, naming the content
        // type in the message.
        server.serve("/bts/dynamite.ogg", "text/html", "<html>Sign in</html>");
        send("DOWNLOAD");
        runUntil(() -> cache.getStatus(TRACK) == CacheItem.CacheItemState.ERROR);
        assertFalse(cache.isCached(TRACK));
        Intent error = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().equals(P + "AudioCache.broadcast.ERROR")).findFirst().get();
        assertEquals(TRACK, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("Refused content type text/html"));

        server.serveLate("/bts/dynamite.ogg", "audio/ogg", "OggS audio", 500);
        send("DOWNLOAD");
        runUntil(() -> cache.getStatus(TRACK) == CacheItem.CacheItemState.DOWNLOADING);
        cache.cancelDownload(TRACK);
        run();
        runUntil(() -> cache.getStatus(TRACK) == CacheItem.CacheItemState.CANCELLED);
        // A cancelled download leaves no file at its cache path.
        assertFalse(new File(cache.getPath(TRACK)).exists());
    }

    @Test
    public void theCacheMapSurvivesASaveAndALoad() throws Exception {
        server.serve("/bts/dynamite.ogg", "audio/ogg", "OggS audio");
        cache.requestFile("saved.dat");
        run();
        send("DOWNLOAD");
        runUntil(() -> cache.isCached(TRACK));
        // Another file saves this one first.
        cache.requestFile("other.dat");
        run();
        assertFalse(cache.hasItem(TRACK));

        // Built fresh, this service should find the track cached after requesting saved.dat, which
        // the earlier instance wrote.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        cache = fresh;
        fresh.requestFile("saved.dat");
        run();
        assertTrue(fresh.isCached(TRACK));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        server.serve("/bts/dynamite.ogg", "audio/ogg", "OggS audio");
        Audio263650 screen = open(R.id.audio_263650, Audio263650.class);
        // ContextMenuBuilder is the platform's internal menu, used here so the row's own
        // context-menu code can fill it.
        android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
        RecyclerViewTaps.row(screen, 2).createContextMenu(menu);
        List<String> cacheItems = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Only items in groups 11 and above are collected; the expected list shows these are
            // the cache actions.
            if (menu.getItem(i).getGroupId() >= 11) {
                cacheItems.add(menu.getItem(i).getTitle().toString());
            }
        }
        assertEquals(List.of("Download and play", "Download", "Cancel the download", "Play", "Pause", "Stop",
                "Rewind", "Delete the download"), cacheItems);

        pick(screen, 11, 2);
        run();
        runUntil(() -> service.getCurrentItem() != null && service.getCurrentItem().title.equals("Dynamite"));
        assertTrue(service.isPlaying());
        // isStreaming is false, so the service plays the downloaded file rather than the URL.
        assertFalse(service.isStreaming());
    }

    @Test
    public void theSyncClearsACachedFlagWhoseFileIsGone() throws Exception {
        server.serve("/bts/dynamite.ogg", "audio/ogg", "OggS audio");
        send("DOWNLOAD");
        runUntil(() -> cache.isCached(TRACK));
        // Deleting the file directly leaves its cached flag set until a screen is opened.
        new File(cache.getPath(TRACK)).delete();
        open(R.id.audio_263650, Audio263650.class);
        runUntil(() -> !cache.isCached(TRACK));
    }
}
