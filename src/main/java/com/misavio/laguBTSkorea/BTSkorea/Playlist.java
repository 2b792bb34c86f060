/*
 * Holds an ordered list of AudioItem tracks with a current index, and maps between track index and
 * play position so that next and previous follow either the list order or a shuffled order.
 * AudioService moves the current index through advance, previous and setCurrentIndex, and writes
 * playerState. PlaylistBuilder assembles tracks from string arrays, reads each podcast feed's RSS
 * over HTTP and builds the Playlist. PlaylistLoader writes a playlist as JSON to a private file
 * and reads it back. The builder's and loader's running and finished flags let another thread see
 * whether their work is pending, running or done.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks of an audio screen, the current one among them and the order they play in. A track
 * type of "podcast" names an RSS feed whose episodes become tracks when the playlist is expanded.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** When a playlist's feeds are read: on the screen's start and on refresh. */
    public enum ExpansionType { AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or the last one ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String description;
    public String artwork;
    public String creator;
    public String link;
    public String category;
    public String version;
    /** The folder under the assets that the asset tracks are in. */
    public String folder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the audio service is doing with this playlist. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * build passes in the builder's own list rather than a copy; this class never adds or removes
     * tracks itself.
     */
    private final List<AudioItem> items;
    /**
     * -1 means there is no current track, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    /** The play order when shuffled: positions of items. */
    private List<Integer> shuffleOrder;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // The folder is the id up to its first slash, or the whole id when there is no slash or
        // the id begins with one. Example: id audio/set1 gives folder audio, and id tracks gives
        // tracks.
        folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : id;
    }

    /** Playlists share no state, so there is nothing to bring up to date before comparing them. */
    public static void prepare() {
    }

    /** True when a podcast feed is among the track types, so the playlist is read from the network. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        // The two arrays are walked in step up to the shorter length, and a podcast entry with an
        // empty address does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("podcast".equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isPlayable(int index) {
        // A track with an empty or null uri is in range but not playable.
        return isValidIndex(index) && !TextUtils.isEmpty(items.get(index).uri);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // AudioItem.isSameAs decides the match, and the first matching position wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals also matches two null uris.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the track at a position, or null. */
    public String indexOf(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Same id and the same tracks in the same order. */
    public boolean isSameAs(Playlist other) {
        // Tracks are compared position by position, so the same tracks in another order make the
        // playlists differ.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same playlist object, with its current track and order. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Every track of the other playlist is in this one. */
    public boolean contains(Playlist other) {
        // A null playlist is never contained and an empty one always is. Each track is looked up
        // by indexOf, so duplicates in the other playlist need only one match here.
        for (int i = 0; other != null && i < other.size(); i++) {
            if (indexOf(other.items.get(i)) == -1) {
                return false;
            }
        }
        return other != null;
    }

    /** A new random order; the current track, if any, comes first. */
    public void shuffle() {
        // Builds the positions 0 to size-1 and shuffles them, then moves the current index to the
        // front so the track playing stays first. Example: with current index 2 of 4 the order
        // might be 2, 0, 3, 1.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take the value rather than a position.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * Gives where a track index sits in the play order. In shuffle mode the order is rebuilt when
     * it is missing or was made for a list of another size. With currentIndex -1 both modes return
     * -1, so the next step lands on position 0.
     */
    private int positionOf(int index) {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return index;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(index);
    }

    /**
     * The inverse of positionOf. In shuffle mode it relies on positionOf having built shuffleOrder
     * first.
     */
    private int indexAt(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /** Steps back one track; from the first, to the last when all tracks repeat. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Example: sequential, current index 0, repeat off: position -1 becomes 0, so the first
        // track stays current; with repeat-all it becomes the last index.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the track to play next. A track that ends is played again when one track repeats;
     * past the last track the playlist starts over (in a new order when shuffled) only when all
     * tracks repeat. Returns false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds the track only when the track ended; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: 3 tracks, current index 2, repeat off: position 3 is past the end, so false is
        // returned and the index is unchanged; with repeat-all the position wraps to 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            if (playlistMode == PlaylistMode.SHUFFLE) {
                // Clearing the index before the shuffle lets the new order start anywhere, instead
                // of with the track that just ended.
                currentIndex = -1;
                shuffle();
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * The type string chooses the item's source through AudioItem.Source.fromType.
     */
    private static AudioItem track(String file, String title, String description, String type) {
        return new AudioItem(title, description, file, AudioItem.Source.fromType(type));
    }

    /** Builds a playlist from the app's track data, reading the podcast feeds among it. */
    public static class PlaylistBuilder {
        public String key;
        public ExpansionType expansionType;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String description;
        public String artwork;
        public String creator;
        public String link;
        public String category;
        public String version;
        /**
         * Set from a feed's channel title, or by the constructor that takes an id and a name.
         */
        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel may be called from another thread while addTracks runs, and the
         * loops there check this flag.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;
        /**
         * Set when a feed fails, and build then returns null.
         */
        private boolean failed;

        /**
         * Leaves the key and the name null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /** One track for each entry of the four string arrays; nothing is read from the network. */
        public PlaylistBuilder loadResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            // The titles, descriptions and types arrays must be at least as long as files, or an
            // index goes out of bounds.
            for (int i = 0; i < files.length; i++) {
                items.add(track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /** Adds a track for each entry, and for a podcast feed one for each of its episodes. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // A cancel stops the loop before the next entry, and readFeed also checks the flag
                // between parser events; tracks added before the cancel stay in items.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if ("podcast".equals(types[i])) {
                        readFeed(files[i]);
                    } else {
                        items.add(track(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One failed feed ends the whole loop, so later entries are not read.
                e.printStackTrace();
                failed = true;
            }
            // running is cleared and finished set, so isPending stays false and isRunning turns
            // false once the work is done.
            running = false;
            finished = true;
            return this;
        }

        private void readFeed(String address) throws IOException, XmlPullParserException {
            // Blocking network calls, so addTracks must run off the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names such as itunes:image arrive as plain tag
                // names.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                Map<String, String> episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An episode becomes a track only if it had an enclosure url; its title
                        // and description may be missing and then stay null.
                        if (episode.get("enclosure") != null) {
                            items.add(new AudioItem(episode.get("title"), episode.get("description"),
                                    episode.get("enclosure"), AudioItem.Source.URL));
                        }
                        episode = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        episode = new HashMap<>();
                    } else if ("enclosure".equals(tag) && episode != null) {
                        episode.put("enclosure", parser.getAttributeValue(null, "url"));
                    } else if (episode != null && parser.getDepth() == 4 && Arrays.asList("title", "description").contains(tag)) {
                        // nextText reads the element's text and leaves the parser on its end tag.
                        episode.put(tag, parser.nextText().trim());
                    } else if (episode == null && (parser.getDepth() == 3 || "url".equals(tag))) {
                        readChannelField(tag, parser);
                    }
                }
            }
        }

        private void readChannelField(String tag, XmlPullParser parser) throws IOException, XmlPullParserException {
            if ("itunes:image".equals(tag)) {
                artwork = parser.getAttributeValue(null, "href");
            } else if (Arrays.asList("title", "description", "link", "itunes:author", "category", "url").contains(tag)) {
                String text = parser.nextText().trim();
                if ("title".equals(tag)) {
                    name = text;
                } else if ("description".equals(tag)) {
                    description = text;
                } else if ("link".equals(tag)) {
                    link = text;
                } else if ("itunes:author".equals(tag)) {
                    creator = text;
                } else if ("category".equals(tag)) {
                    category = text;
                } else {
                    artwork = text;
                }
            }
        }

        /** The playlist, or null when a feed could not be read or the build was cancelled. */
        public Playlist build() {
            // A failed or cancelled build yields null rather than a partial playlist.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(key, items);
            playlist.name = name;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.creator = creator;
            playlist.link = link;
            playlist.category = category;
            playlist.version = version;
            // Modes left unset keep the Playlist defaults, SEQUENTIAL and OFF.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (playlistMode != null) {
                playlist.playlistMode = playlistMode;
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True only before addTracks has started; loadResources does not touch these flags.
         */
        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Saves a playlist as JSON in the app's private files and loads it again. */
    public static class PlaylistLoader {
        public enum CancelReason { CANCELLED }

        /**
         * Volatile so another thread can cancel a load, which checks it between buffers.
         */
        public volatile CancelReason cancelReason;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean finished;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelReason == CancelReason.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        /** Reads a saved playlist; a missing file throws FileNotFoundException. */
        public void load(Context context, String fileName) throws IOException {
            // The flags are reset in finally, so a thrown IOException, including a missing file,
            // still marks the load finished.
            running = true;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancelled read stops early, and the truncated text then fails JSON parsing,
                // which sets failed. A missing timestamp fails the same way.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
                finished = true;
            }
        }

        /** The playlist that load read, or null when it read none. */
        public Playlist getPlaylist(Context context) {
            // Each track needs uri and source. Title, description, artist, album and year fall
            // back to null when they are absent.
            if (json == null || failed) {
                return null;
            }
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.getString("uri"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.optString("id", null), items);
                result.name = json.optString("name", null);
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.creator = json.optString("creator", null);
                result.link = json.optString("link", null);
                result.category = json.optString("category", null);
                result.version = json.optString("version", null);
                result.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The saved current index is restored as it is. The shuffle order is not saved, so
                // positionOf rebuilds it on first use.
                result.currentIndex = json.getInt("currentIndex");
                playlist = result;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
            }
            // After a failure this returns whatever playlist was held before: the one given to the
            // constructor, or null.
            return playlist;
        }

        /** Writes the playlist, with the time of saving. */
        public void save(Context context, String fileName) throws IOException {
            running = true;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // save needs the playlist given to the constructor; the no-argument constructor
                // leaves it null.
                for (AudioItem item : playlist.items) {
                    // put with a null value leaves the key out, and getPlaylist reads an absent
                    // key back as null through optString.
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("uri", item.uri).put("source", item.source.name()));
                }
                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("creator", playlist.creator).put("link", playlist.link)
                        .put("category", playlist.category).put("version", playlist.version)
                        .put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // Written as UTF-8 to match what load decodes.
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSONException is wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } finally {
                running = false;
                finished = true;
            }
        }
    }
}
