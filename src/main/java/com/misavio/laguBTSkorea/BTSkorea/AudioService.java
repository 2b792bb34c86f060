/*
 * Runs playback as an Android service. Start commands carry the play, pause, stop, previous and
 * next actions, and a bound screen hands it a Playlist through setPlaylist. playTrack is the one
 * path into playback: it picks a source (an asset, a cached file from the bound cache service, or
 * the uri itself), broadcasts the new track and title, and prepares the player asynchronously.
 * onPrepared then starts the sound and onCompletion asks the playlist what plays next. Every state
 * change goes through setState, which copies it into the playlist and broadcasts it, and a
 * receiver registered in onCreate plays a track once its download lands.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that an audio screen hands it, one track at a time, and broadcasts each change
 * of state, track, title and position.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from playTrack until the player reports ready. Stopped is the state before
     * any track and after stop or an error. The constant's name is what the STATE_CHANGED
     * broadcast carries.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name this service uses is built from this prefix, so
     * senders and receivers must build the same strings.
     */
    private static final String PREFIX = "com.misavio.laguBTSkorea.BTSkorea.";
    /** The track to play when a play request names none. */
    public int startIndex;
    /**
     * Read only by setPlaylist, so it must be set before the playlist arrives for the start track
     * to begin at once.
     */
    private boolean playOnReady;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration and seeking all
     * check it, because the player cannot answer them before it is ready.
     */
    private boolean prepared;
    /**
     * Set by playTrack only when the item's uri itself is the source and the item is not a FILE
     * source; assets and cached files clear it.
     */
    private boolean streaming;
    /**
     * Kept across commands: a start command without the player type extra keeps the last value,
     * and every state broadcast passes it on.
     */
    private int playerType;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service's binder holds a reference to that service; until this runs
            // cacheService is null and playTrack never looks in the cache.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };
    /** Plays a track of the playlist once the cache holds it, when its download asked for that. */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download names its track by source uri, so the playlist is searched by uri; with
            // no playlist or no matching track the index is -1 and nothing plays. Example: a
            // finished download of the third track's uri with AUTOPLAY true plays index 2.
            int index = playlist != null ? playlist.indexOf(intent.getStringExtra(PREFIX + "extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false) && index != -1) {
                playTrack(index);
            }
        }
    };

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed; the connection fills cacheService
        // later, asynchronously.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        // Broadcasts in this code are built with CATEGORY_DEFAULT, and an intent with a category
        // only matches a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which a screen reaches
        // setPlaylist and the getters.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent or no action there is nothing to do, and the player type is left as it
        // was.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            if (index == -1) {
                index = startIndex;
            }
            // Play on the paused current track resumes where it stopped; any other index or state
            // reloads from the start. Example: paused on track 3, a play request for 3 resumes,
            // while one for 4 calls playTrack(4).
            if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                playTrack(index);
            }
        } else if (action.equals(getPauseAction())) {
            // Pause is ignored unless playing, so a request while preparing does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction())) {
            // previous moves the playlist's index first and that index is then played; at the
            // first track without repeat-all the index stays 0, so the first track restarts.
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (action.equals(getNextAction())) {
            // advance returns false past the last track unless all tracks repeat; next then does
            // nothing and the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver and the binding made in onCreate are undone before the player is freed.
        unregisterReceiver(downloadReceiver);
        unbindService(cacheConnection);
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play; with play-on-ready set, its start track begins at once. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A null playlist is stored but starts nothing.
        if (playOnReady && playlist != null) {
            playTrack(startIndex);
        }
    }

    public void setPlayOnReady(boolean playOnReady) {
        this.playOnReady = playOnReady;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isBuffering() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a file of the device or the app. */
    public boolean isStreaming() {
        // stop resets the state but not the flag, so the state check keeps a stale flag from
        // showing.
        return streaming && state != PlaybackState.Stopped;
    }

    /** A track is ready, so its position and duration are known. */
    public boolean hasTrack() {
        return prepared && currentItem != null;
    }

    public int getPosition() {
        // -1 means there is no ready track, both before preparation finishes and after release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        // With no current track, the no_track string resource is returned.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the change is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    private Intent broadcast(String what) {
        return new Intent(PREFIX + "broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * The state is copied into the playlist so that code reading the playlist sees the same state.
     * The broadcast carries the state name, the player type and the current item.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType).putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, so getPosition and getDuration fall
        // back to -1.
        prepared = false;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Stops and tells the screens that the current track could not be played. */
    private void stopWithError() {
        stop();
        // currentItem is always set here, because playTrack assigns it before it opens any source
        // or creates the player whose errors lead here.
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, currentItem.title)));
    }

    private void playTrack(int index) {
        // An index outside the playlist, or no playlist, returns before releasePlayer, so whatever
        // was playing keeps playing.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released before the index moves, so its completion or error callbacks
        // cannot fire for the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                // Asset tracks live under the playlist's folder; with a null or empty folder the
                // uri is the whole asset path. Example: folder audio and uri a.mp3 open
                // audio/a.mp3.
                String path = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (cacheService != null && cacheService.isCached(item.uri) && new File(cacheService.getPath(item.uri)).exists()) {
                player.setDataSource(cacheService.getPath(item.uri));
            } else {
                // Only a non-FILE source played from its uri counts as streaming.
                streaming = item.source != AudioItem.Source.FILE;
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // An unopenable source stops playback and reports an error, and no track or title
            // broadcast is sent.
            stopWithError();
            return;
        }
        sendBroadcast(broadcast("TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
        // Preparing is broadcast before prepareAsync, so listeners always see it before onPrepared
        // moves the state to Playing.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist's repeat and shuffle modes choose what plays next. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // advance decides what plays next: with repeat-one the same index comes back and is
        // reloaded from the start, and past the end without repeat-all it returns false and
        // playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stopWithError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
