package com.misavio.laguBTSkorea.BTSkorea;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons, which onCreate wires to onClick,
 * and as the adapter's row click and row context-menu listener, so taps reach onItemClick and long
 * presses reach onCreateItemContextMenu.
 */
public class Audio263654 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
   /**
    * Static, so all instances share one checker; only isParentReachable uses it.
    */
   private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

   /**
    * -1 means the theme id has not been looked up yet; onCreate fills it from AppResources, and
    * the share actions pass it to AppResources.getAppName for their fallback text.
    */
   int themeId = -1;
   /**
    * Holds the sound action (1 ringtone, 2 notification, 3 alarm) while permission dialogs and the
    * system settings screen are open; -1 means nothing is pending.
    */
   private int pendingRequestCode = -1;
   /**
    * Row index that goes with pendingRequestCode; onActivityResult resumes the request only when
    * both fields hold values other than -1.
    */
   private int pendingItemIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * activeColor tints the transport buttons, labels and enabled mode icons, and inactiveColor
    * tints disabled mode icons; applyThemeColors replaces both.
    */
   private int activeColor;
   private int inactiveColor;
   /**
    * True only between onServiceConnected and either onServiceDisconnected or onStop.
    */
   private boolean serviceBound;
   /**
    * Set as soon as bindService is called, before the connection arrives, so onStart and playTrack
    * do not bind twice and onStop still unbinds a bind that has not connected yet.
    */
   private boolean bindRequested;
   /**
    * These flags gate which entries onCreateItemContextMenu adds and whether onContextItemSelected
    * acts; the constructor turns every one of them on.
    */
   private boolean ringtoneMenuEnabled;
   private boolean notificationMenuEnabled;
   private boolean alarmMenuEnabled;
   private boolean shareMenuEnabled;
   /**
    * Controls whether onCreateOptionsMenu keeps the share item and pins it to the action bar, or
    * removes it.
    */
   private boolean shareMenuItemShown;
   private PlaylistManagerReceiver playlistReceiver;
   private Playlist playlist;
   /**
    * True only when onCreate ran without saved state; either onServiceConnected or refreshList
    * clears it, whichever first finds both a playlist and a service.
    */
   private boolean freshStart;
   /**
    * True when the resource arrays describe a playlist that must be expanded by the playlist
    * manager; it is saved in the instance state and checked in onRestart and onStop.
    */
   private boolean playlistExpandable;
   protected RecyclerView recycler;
   protected LinearLayoutManager layoutManager;
   /**
    * Decides whether the options menu keeps the refresh item; only expandable playlists turn it
    * on.
    */
   private boolean needRefreshAction;
   private MenuItem refreshItem;
   /**
    * Records a refresh animation asked for before the options menu existed, so onCreateOptionsMenu
    * can start it once refreshItem is known; it is saved across recreation.
    */
   private boolean progressStartPending;
   /**
    * Set when the activity hands over a non-configuration instance and cleared again in onPause.
    */
   private boolean retainingInstance;
   private int toolbarColor;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioService audioService;
   private ServiceConnection serviceConnection;
   private AudioServiceReceiver serviceReceiver;
   private static boolean firstLaunch = true;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private ServiceConnection cacheServiceConnection;
   private CacheCheckTask cacheCheckTask;
   private CacheConnection cacheItemHolder;
   /**
    * True while the track info dialog (id 2) is open; its OK and cancel handlers clear it, and it
    * is saved so the dialog contents can be rebuilt after recreation.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track info text; onSaveInstanceState reads it from the dialog
    * and onPrepareDialog scrolls back to it.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are the dialog contents; showTrackInfo or the tag callbacks fill them,
    * and onPrepareDialog hides any section whose string is null or empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being looked up while the progress dialog (id 3) is shown; it is parceled
    * into the saved state so the lookup can start again after recreation.
    */
   AudioItem pendingTrackItem;
   TrackInfoLoader trackInfoTask;
   /**
    * A live item whose uri equals this value skips the HTML lookup and goes straight to
    * showTrackInfo with empty metadata; it is saved under the key "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
    * saved and restored and compared with the no_track string.
    */
   private String statusText;
   private boolean showTime = false;
   /**
    * Created when the activity is constructed, so runnables posted here run on that thread's
    * looper; the dialog work in showTrackInfo and onPrepareDialog goes through it.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   private BlinkTimer blinker;

   /**
    * Sets the menu flags and builds the two service connections and the pause blinker; nothing
    * here touches views, which do not exist until onCreate.
    */
   public Audio263654() {
      // Both colors start equal; applyThemeColors in onCreate and onToolbarSwatchReady replaces
      // them from the theme.
      this.activeColor = this.inactiveColor = 0xdfffffff;
      this.serviceBound = false;
      this.bindRequested = false;
      this.ringtoneMenuEnabled = true;
      this.notificationMenuEnabled = true;
      this.alarmMenuEnabled = true;
      this.shareMenuEnabled = true;
      this.shareMenuItemShown = true;
      this.serviceConnection = new ServiceConnection() {
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef points at the service object
            // itself, so this works only for a service running in the same process.
            Audio263654.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio263654.this.serviceBound = true;
            // Runs first so the seek bar, time labels and buttons reflect the service before the
            // playlist is reconciled below.
            Audio263654.this.updateSeekBar();
            AudioService.PlaybackState state = Audio263654.this.audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
               if (Audio263654.this.blinker != null) {
                  Audio263654.this.blinker.start();
               }
            }

            Playlist svc_playlist;
            if (Audio263654.this.playlist != null && Audio263654.this.audioService != null) {
               svc_playlist = Audio263654.this.audioService.getPlaylist();
               // A service that already holds a non-empty list equal to ours by isSameAs keeps it,
               // and the activity adopts the service's instance so both sides share one current
               // index and player state.
               if (svc_playlist != null && svc_playlist.size() != 0) {
                  if (Audio263654.this.playlist.isSameAs(svc_playlist)) {
                     Audio263654.this.playlist = svc_playlist;
                     Audio263654.this.audioService.startIndex = 0;
                     Audio263654.this.audioService.setPlayOnReady(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio263654.this.recycler.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(svc_playlist);
                     }
                  }
               } else {
                  // A service with no list or an empty one is given the local playlist, with
                  // startIndex 0 and without playing on ready.
                  Audio263654.this.audioService.setPlaylist(Audio263654.this.playlist);
                  Audio263654.this.audioService.startIndex = 0;
                  Audio263654.this.audioService.setPlayOnReady(false);
               }

               // freshStart is true only on a fresh launch (no saved state). Track 0 is played
               // once, when the service is stopped or paused on a different list, then the flag is
               // cleared so later reconnects do not restart playback.
               // refreshList() also consumes this flag, so whichever runs first with both a
               // playlist and a service wins.
               if (Audio263654.this.freshStart) {
                  if (Audio263654.this.audioService.isStopped() || Audio263654.this.audioService.isPaused()
                        && !Audio263654.this.playlist.isSameAs(Audio263654.this.audioService.getPlaylist())) {
                     Audio263654.this.playTrack(0);
                  }
                  Audio263654.this.freshStart = false;
               }
            }

            // The modes are read from preferences rather than from the service, so a fresh
            // connection shows what the user last chose.
            Playlist.PlaylistMode mode = Audio263654.this.getShuffleMode();
            Audio263654.this.updateShuffleIcon(mode);
            Playlist.RepeatMode repeatMode = Audio263654.this.getRepeatMode();
            Audio263654.this.updateRepeatIcon(repeatMode);
         }

         public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference and bindRequested stays
            // true, so onStop still calls unbindService.
            Audio263654.this.serviceBound = false;
         }
      };
      this.cacheServiceConnection = new ServiceConnection() {
         public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio263654.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio263654.this.cacheBound = true;
            // Each time the cache service connects it is asked for the cache file and a new
            // CacheCheckTask is started to reconcile the playlist with it.
            Audio263654.this.cacheService.requestFile("Audio263654_cache.dat");
            Audio263654.this.cacheCheckTask = Audio263654.this.new CacheCheckTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            Audio263654.this.cacheCheckTask.activity = Audio263654.this;
            Audio263654.this.cacheCheckTask.execute();
         }

         public final void onServiceDisconnected(ComponentName arg0) {
            Audio263654.this.cacheBound = false;
            // Drops the cache holder together with the flag so nothing keeps the disconnected
            // service.
            Audio263654.this.cacheItemHolder = null;
         }
      };
      // Toggles the elapsed-time label on and off so it blinks while playback is paused.
      this.blinker = new BlinkTimer(new Runnable() {
         public final void run() {
            if (Audio263654.this.currentTimeView != null) {
               if (Audio263654.this.showTime) {
                  Audio263654.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio263654.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               // The flag is flipped after it is applied, so successive ticks alternate between
               // visible and invisible.
               Audio263654.this.showTime = !Audio263654.this.showTime;
            }

         }
      });
   }

   /**
    * Builds the share text for an item as the listening_to string wrapped around a title line.
    * With title "Song", artist "A", no album and year "2000" the line is "Song (A, 2000)"; with
    * only an album "B" it is "Song (B)"; with no artist, album or year it is just "Song". A
    * visible uri is appended after a space, an item without a title falls back to its uri, and a
    * null item gives an empty line.
    */
   private String buildNowPlayingText(AudioItem item) {
      String trackTitle = "";
      if (item != null) {
         trackTitle = item.title;
         if (trackTitle != null && trackTitle.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean artistExists = artist != null && artist.length() > 0;
            boolean albumExists = album != null && album.length() > 0;
            boolean yearExists = year != null && year.length() > 0;
            // The parenthesis is opened only when at least one of artist, album or year is
            // non-empty, so a bare title gets no empty "()".
            if (artistExists || albumExists || yearExists) {
               trackTitle = trackTitle + " (";
               if (artistExists) {
                  trackTitle = trackTitle + artist;
                  if (albumExists) {
                     trackTitle = trackTitle + ", " + album;
                  }

                  if (yearExists) {
                     trackTitle = trackTitle + ", " + year;
                  }
               } else if (albumExists) {
                  trackTitle = trackTitle + album;
                  if (yearExists) {
                     trackTitle = trackTitle + ", " + year;
                  }
               } else if (yearExists) {
                  trackTitle = trackTitle + year;
               }

               trackTitle = trackTitle + ")";
            }

            if (item.isUriVisible()) {
               if (trackTitle.length() > 0) {
                  trackTitle = trackTitle + " ";
               }

               trackTitle = trackTitle + item.uri;
            }
         } else {
            // An item with no title is shown by its uri alone; the parenthetical and the
            // visible-uri step above are skipped.
            String path = item.uri;
            if (path != null && path.length() > 0) {
               trackTitle = item.uri;
            } else {
               trackTitle = "";
            }
         }
      }

      return this.getString(R.string.listening_to, trackTitle);
   }

   /**
    * Second permission step for the ringtone, notification and alarm actions, after
    * canWriteSettings has passed. It stores the action and row, then either runs setAsSound at
    * once when storage writing is already granted, or asks for WRITE_EXTERNAL_STORAGE, with an
    * explanation dialog first when the platform says one is needed; the answer comes back in
    * onRequestPermissionsResult under the same request code.
    */
   private void requestSoundPermission(final int requestCode, final int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = itemIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // Only the positive button goes on to the system prompt. Every other outcome drops the pending request.
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio263654.this.pendingRequestCode = -1;
                     Audio263654.this.pendingItemIndex = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The request code is the pending action code, so onRequestPermissionsResult
                     // can map it back to the ringtone, notification or alarm type.
                     ActivityCompat.requestPermissions(Audio263654.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio263654.this.pendingRequestCode);
                     break;
                  default:
                     Audio263654.this.pendingRequestCode = -1;
                     Audio263654.this.pendingItemIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog) {
                  Audio263654.this.pendingRequestCode = -1;
                  Audio263654.this.pendingItemIndex = -1;
               }
            });
         } else {
            // No explanation is needed, so the system prompt is shown directly with the caller's
            // code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      } else {
         // Codes 1, 2 and 3 are the same values onContextItemSelected uses as menu groups; any
         // other code runs nothing but still clears the pending pair below.
         switch(requestCode) {
         case 1:
            this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
         }

         // Clearing here stops a later onActivityResult for code 50 from repeating an action that
         // already ran.
         this.pendingRequestCode = -1;
         this.pendingItemIndex = -1;
      }

   }

   /**
    * Asks the playlist manager service to read the saved playlist file, passing the greatest age
    * the caller accepts. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
    * to PlaylistManagerReceiver, and NOT_LOADED leads on to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillisecs) {
      Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.action.LOAD", (Uri)null, this, Audio263654_PlaylistManager.class);
      intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", "Audio263654_playlist.json");
      intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      this.startService(intent);
   }

   // Stops the seek-bar updater.
   void cancelPlayUpdateTimer() {
      if (this.seekBar != null) {
         // progressUpdater posts itself again while playing, so removing the pending post is what
         // ends the loop.
         this.seekBar.removeCallbacks(this.progressUpdater);
      }
   }

   // Starts the seek-bar updater again while the service plays.
   void startPlayUpdateTimer() {
      // Posted only while the service is playing; when it is not, the updater would not reschedule
      // itself anyway.
      if (this.seekBar != null && this.audioService != null && this.audioService.isPlaying()) {
         this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
   }

   // The lookup is over and the track info dialog opens at the top of its text.
   void resetTrackInfoViews() {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      this.trackInfoScrollY = 0;
   }

   /**
    * Receives a finished lookup for a live item. The task fields are cleared at once on the
    * calling thread, and the dialog work is posted to handler, which closes the progress dialog,
    * fills the title and statistics fields and opens the track info dialog. With metadata name
    * "Radio X" and item title "Song", the title becomes "Song", two line separators, then "Radio
    * X".
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            public final void run() {
               Audio263654.this.removeDialog(3);
               // The comparison with StreamMetadata.empty() is by reference, so only that exact
               // instance counts as no metadata.
               if (metadata != null && metadata != StreamMetadata.empty()) {
                  String separator = System.getProperty("line.separator");
                  if (metadata.getName().length() > 0) {
                     Audio263654.this.trackInfoTitle = item.title + separator + separator +
                    		 metadata.getName();
                  } else {
                     Audio263654.this.trackInfoTitle = item.title;
                  }

                  StringBuilder sb = new StringBuilder();
                  // Builds five lines joined by the platform line separator: online or offline
                  // status, current and unique listeners, peak listeners, maximum listeners, and
                  // bitrate.
                  sb.append(metadata.online != 0 ? Audio263654.this.getString(R.string.metadata_status_online) : Audio263654.this.getString(R.string.metadata_status_offline)).append(separator).append(Audio263654.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator).append(Audio263654.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator).append(Audio263654.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator).append(Audio263654.this.getString(R.string.metadata_bitrate, metadata.bitrate));
                  Audio263654.this.trackInfoShoutcast = sb.toString();
               } else {
                  Audio263654.this.trackInfoTitle = item.title;
                  Audio263654.this.trackInfoShoutcast = "";
               }

               // This path has no tag data, so artist, album and year are blanked and
               // onPrepareDialog hides those sections.
               Audio263654.this.trackInfoArtist = "";
               Audio263654.this.trackInfoAlbum = "";
               Audio263654.this.trackInfoYear = "";
               Audio263654.this.trackInfoDescription = item.description;
               Audio263654.this.trackInfoScrollY = 0;
               Audio263654.this.showingTrackInfo = true;
               // showDialog(2) builds the dialog through onCreateDialog the first time only, and
               // onPrepareDialog then fills its views from the fields set above on every showing.
               Audio263654.this.showDialog(2);
               Audio263654.this.isNewHtml(item.uri);
            }
         });
      }

   }

   /**
    * Sets the mode on the local playlist and on the service's playlist, then saves it under
    * PLAYLIST_MODE and shows the toast. Choosing SHUFFLE shuffles the local list at once; the
    * service's list is shuffled only when there is no local playlist or when the service's list
    * does not contain the local one.
    */
   private void setShuffleMode(Playlist.PlaylistMode mode, String toast) {
      Playlist playlistToShuffle;
      if (this.playlist != null) {
         this.playlist.playlistMode = mode;
         if (mode == Playlist.PlaylistMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      if (this.audioService != null) {
         playlistToShuffle = this.audioService.getPlaylist();
      } else {
         playlistToShuffle = null;
      }

      if (playlistToShuffle != null) {
         playlistToShuffle.playlistMode = mode;
         if (mode == Playlist.PlaylistMode.SHUFFLE) {
            boolean needsShuffle;
            if (this.playlist != null) {
               needsShuffle = !playlistToShuffle.contains(this.playlist);
            } else {
               needsShuffle = true;
            }

            if (needsShuffle) {
               playlistToShuffle.shuffle();
            }
         }
      }

      this.updateShuffleIcon(mode);
      // Same preferences file and key that getShuffleMode reads, so the choice outlives the
      // activity; commit writes synchronously before the toast.
      SharedPreferences prefs = this.getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Menu-driven calls pass null, so they change the mode without a toast.
      if (toast != null && toast.length() > 0) {
         this.showToast(toast);
      }

   }

   /**
    * SEQUENTIAL and any other mode restore the plain shuffle icon in the inactive color; SHUFFLE
    * keeps the current drawable and only recolors it active.
    */
   private void updateShuffleIcon(Playlist.PlaylistMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Only ONE_TRACK swaps in the repeat-one drawable; OFF and any other mode show the plain icon
    * in the inactive color, and ALL_TRACKS shows it in the active color.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView v = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (v != null) {
         switch(mode) {
         case OFF:
            v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            v.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Pushes the mode to the service and the local playlist, redraws the icon, then saves it under
    * REPEAT_MODE so getRepeatMode returns it later; a null or empty toast stays silent.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences prefs = this.getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0) {
         this.showToast(toast);
      }

   }

   /**
    * One listener serves both buttons and tells them apart by the which argument; back or an
    * outside tap goes to cancelListener, so every way of leaving the dialog reaches one of the
    * callers' handlers.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      android.support.v7.app.AlertDialog dlg = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
      dlg.show();
   }

   /**
    * The pause button is shown only when playback is running and the service is on this activity's
    * playlist; with the service playing some other list, the play button stays visible. Both
    * buttons are looked up lazily because onStop does not clear them but they may not exist yet.
    */
   private void updateControlButtons(boolean playing) {
      boolean showPause = playing && this.isPlayingPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * A null url is never new, so a live item without a uri skips the HTML task in onPrepareDialog.
    */
   private boolean isNewHtml(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * Installs a newly loaded or expanded playlist in the service while keeping what the service is
    * doing. When the service's list no longer matches the old local list but is the same as the
    * new one, the service's current track is carried over by index; a service list unrelated to
    * both lists leaves the service untouched. In every other case the new list takes the service's
    * playback state and replaces the service's list.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist svc_playlist = this.audioService.getPlaylist();
         if (svc_playlist != null) {
            // Runs before matches(), which compares the service list with the old local playlist
            // that the receiver has just replaced.
            Playlist.prepare();
            if (!svc_playlist.matches(this.playlist)) {
               if (!svc_playlist.isSameAs(newPlaylist)) {
                  return;
               }

               // Carry the service's current track over to the newly loaded playlist.
               int trackIndex = svc_playlist.getCurrentIndex();
               // The service's own index is trusted only when the item there equals its current
               // item; otherwise the current item is looked up in the new list, first as an item
               // and then by uri.
               if (trackIndex == -1 || !AudioItem.isSameItem(svc_playlist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                  AudioItem audioItem = this.audioService.getCurrentItem();
                  if (audioItem != null) {
                     trackIndex = newPlaylist.indexOf(audioItem);
                     if (trackIndex == -1) {
                        trackIndex = newPlaylist.indexOf(audioItem.uri);
                     }
                  } else {
                     trackIndex = -1;
                  }
               }

               // -1 or an index outside the new list leaves the new list's current index as it
               // was.
               if (newPlaylist.isValidIndex(trackIndex)) {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }

            // Copied so the list rows show the same playing, paused or stopped state as the
            // service.
            newPlaylist.playerState = this.audioService.getPlaybackState();
         }

         // Every path here that reaches the service resets startIndex to 0, as the other callers
         // of setPlaylist in this class do.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Keeps one Toast and changes its text, so quick repeated messages replace each other instead
    * of queuing.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }

   }

   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the row index is
    * valid, the track is not a live stream, and for ringtones that the device has telephony. Each
    * failure gives a long toast. When all checks pass, SetRingtoneService gets the item, the
    * playlist folder and the RingtoneManager type. A notification sound on a device without phone
    * hardware passes; a ringtone on the same device gets unable_to_set_ringtone_on_wifi.
    */
   private void setAsSound(int itemIndex, int soundType) {
      String state = Environment.getExternalStorageState();
      // "mounted" is the value of Environment.MEDIA_MOUNTED, the only state in which the copy is
      // attempted.
      if ("mounted".equals(state)) {
         if (this.playlist != null) {
            AudioItem audioItem = null;
            // An invalid index leaves audioItem null, which leads to the could-not-get-item toast
            // below.
            if (this.playlist.isValidIndex(itemIndex)) {
               audioItem = this.playlist.getItem(itemIndex);
            }

            if (audioItem != null) {
               if (audioItem.source.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               } else if (this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * The view is looked up lazily because this can run from service callbacks before or after
    * onCreate has found it.
    */
   private void setTotalTime(String time) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }

   }

   /**
    * A color of -1, the same int as opaque white, means the active color comes from the toolbar
    * theme's primary color; any other value is used as it is. The inactive color is the theme's
    * secondary color derived from the active one, or equals the active color when there is no
    * toolbar theme. It then tints the transport buttons, title and time labels active and both
    * mode icons inactive.
    */
   private void applyThemeColors(int color) {
      if (color == -1) {
         int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
         // With no toolbar theme attribute, activeColor keeps its earlier value, which starts as
         // the constructor's color.
         if (theme != 0) {
            this.activeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.resolveTheme(this, theme));
         }
      } else {
         this.activeColor = color;
      }

      this.inactiveColor = this.activeColor;
      int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.resolveTheme(this, toolbarTheme), this.activeColor);
      }

      ImageView iv = (ImageView)this.findViewById(R.id.play);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)this.findViewById(R.id.pause);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView)this.findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(this.activeColor);
      }

      tv = (TextView)this.findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(this.activeColor);
      }

      iv = (ImageView)this.findViewById(R.id.prev);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)this.findViewById(R.id.next);
      if (iv != null) {
         iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Both mode icons are tinted inactive here; updateShuffleIcon and updateRepeatIcon recolor
      // them active when a mode is on.
      iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (iv != null) {
         iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (iv != null) {
         iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView)this.findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(this.activeColor);
      }

   }

   /**
    * Looked up lazily like the other labels; the blinker and the seek listener also write through
    * this field.
    */
   private void setCurrentTime(String time) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }

   }

   /**
    * Plays the row at index: it moves the local cursor, hands the local playlist to the service
    * and sends a play intent carrying the index. The intent is also used to bind when no bind is
    * live, and onServiceConnected then refreshes the controls. An index the adapter cannot
    * resolve, or no service yet, ends after the cursor move.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      // Uses recycler without a null check; onCreate assigns it before any row or menu can call
      // this.
      PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = (AudioItem)adapter.getItem(index);
      }

      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setPlayOnReady(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TRACK_INDEX", index);
         this.startService(intent);
         // updateSeekBar sets the title only when this field is null, so clearing it makes the
         // next refresh show the new track's title.
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   /**
    * Gives the event name "audio_event".
    */
   private static String getAnalyticsEvent() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Throws for any type but the ringtone, notification and alarm types. setAsSound() reaches this only on its refusal
    * paths, with one of those types.
    */
   private String getSoundTypeName(int soundType) {
      String result;
      switch(soundType) {
      case RingtoneManager.TYPE_RINGTONE:
         result = this.getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         result = this.getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         result = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return result;
   }

   /**
    * Stores the text first so onSaveInstanceState keeps it even when the title view does not exist
    * yet.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Starts a full rebuild of the playlist from the resource arrays in the playlist manager
    * service. A new playlist with this activity's key, saved modes and owner class is handed over
    * through the manager's static setCurrentPlaylist before the EXPAND intent is sent, and
    * SAVE_AFTER_EXPANDING asks the manager to write the file afterwards. The refresh animation
    * runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or until onStop.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio263654_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = "Audio263654/playlist_745790_495624_263654";
      builder.expansionType = Playlist.ExpansionType.AUTOMATIC;
      builder.playlistMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio263654_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILES_RES_ID", R.array.Audio263654_track_files);
      intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio263654_track_titles);
      intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio263654_track_descriptions);
      intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio263654_track_types);
      intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", "Audio263654_playlist.json");
      intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * Shows the current playlist: it creates the adapter on the first call and swaps the list in
    * later, then scrolls to the row savePosition stored. It also takes over the fresh-start duty
    * when the service is already present: track 0 plays when the service is buffering, or when it
    * is paused on a different list, and freshStart is then cleared.
    */
   private void refreshList() {
      if (this.recycler != null) {
         if (this.recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio263654);
            this.recycler.setAdapter(adapter);
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         // getPreferences is this activity's own file, separate from the shared file that holds
         // the playlist and repeat modes.
         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(index);
            }
         }

         if (this.freshStart && this.playlist != null && this.audioService != null) {
            Playlist svc_playlist = this.audioService.getPlaylist();
            boolean samePlaylist = this.playlist.isSameAs(svc_playlist);
            if (this.audioService.isBuffering() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }

            this.freshStart = false;
         }
      }

   }

   /**
    * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. valueOf never returns
    * null and throws on an unknown stored name, so the fallback chain below runs only when the
    * preferences object is null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the same
    * fallbacks.
    */
   private Playlist.PlaylistMode getShuffleMode() {
      Playlist.PlaylistMode mode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.misavio.laguBTSkorea.BTSkorea.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.playlistMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getPlaylistMode();
         } else {
            mode = Playlist.PlaylistMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first fully visible row so refreshList can scroll back to it, plus the playlist's
    * player state and current track. Called from onPause and before a refresh rebuilds the list.
    */
   private void savePosition() {
      if (this.layoutManager != null) {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
         // example in an empty list, so 0 is stored instead.
         if (index == -1) {
            index = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Most UI updates use this test, so controls and broadcasts follow the service only while it
    * plays a list equal to this activity's by isSameAs.
    */
   private boolean isPlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 there is no runtime write-settings check, so true is returned; from API 23 the
    * system answer decides.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   /**
    * A missing TelephonyManager is treated as having telephony, so only a device that reports
    * PHONE_TYPE_NONE loses the ringtone option.
    */
   private boolean hasTelephony() {
      TelephonyManager mgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
      return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * The menu may not exist yet, for example during onCreate, so the request is remembered in
    * progressStartPending and onCreateOptionsMenu starts the animation.
    */
   private void startRefreshAnimation() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         this.progressStartPending = false;
      } else {
         this.progressStartPending = true;
      }

   }

   /**
    * The pending flag is cleared even without a menu item, so a stopped refresh is not started
    * again by a later onCreateOptionsMenu.
    */
   private void stopRefreshAnimation() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.progressStartPending = false;
   }

   /**
    * Re-reads the seek bar each call because onStop clears the field. Only while the service plays
    * this activity's list does it enable the bar, fill the maximum, progress, title and both time
    * labels, restart the progress loop when playing, attach the seek listener and set the buttons;
    * otherwise the bar is just disabled. A position or duration of -1 is shown as "0:00".
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if (this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getTrackTitle());
               }

               int pos = this.audioService.getPosition();
               if (pos != -1) {
                  this.seekBar.setProgress(pos);
                  this.setCurrentTime(TimeFormatter.format(pos));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Only user drags seek the service, and only while it is on this list; the elapsed
            // label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if (fromUser && Audio263654.this.audioService != null) {
                     if (Audio263654.this.isPlayingPlaylist()) {
                        Audio263654.this.audioService.seekTo(progress);
                     }

                     Audio263654.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               public final void onStartTrackingTouch(SeekBar bar) {
               }

               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updateControlButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * Hands the local playlist to the manager through its static holder before sending SAVE,
    * because the intent carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.action.SAVE", (Uri)null, this, Audio263654_PlaylistManager.class);
      intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.FILENAME", "Audio263654_playlist.json");
      Audio263654_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as a row that is no longer bound, are ignored.
      if (position >= 0) {
         this.playTrack(position);
         getAnalyticsEvent();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * Builds a row's long-press menu. The item id carries the row position and the group id picks
    * the action: 6 track info (only when the row has an item), 1 ringtone (only with telephony), 2
    * notification, 3 alarm, 4 share, each also subject to its enabled flag. An invalid position
    * gives an empty menu.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }

      }
   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio263654_activity_title);
   }

   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Asks the shared theme checker whether the parent is reachable under the "material" theme.
    */
   protected boolean isParentReachable() {
      return themeChecker.isReachable(this, "material");
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
    * writing is now allowed, the stored action goes on to the storage permission step; otherwise
    * the pending pair is dropped. The result is passed to super in every case.
    */
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
               this.requestSoundPermission(this.pendingRequestCode, this.pendingItemIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the control buttons. Play hands the local playlist to the service and starts the
    * current track, or track 0 without a playlist. Previous and next go to the service when it
    * plays this list, otherwise they move only the local cursor and redraw the rows. Shuffle
    * toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
    * a toast each time. Play, pause and stop do nothing until the service is bound.
    */
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               int index;
               if (this.playlist != null) {
                  index = this.playlist.getCurrentIndex();
               } else {
                  index = 0;
               }

               intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.TRACK_INDEX", index);
               intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getAnalyticsEvent();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.prev) {
            // isPlayingPlaylist already checks audioService for null, so the service actions below
            // it are only reached with a bound service.
            if (this.isPlayingPlaylist()) {
               Intent intent = new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recycler.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
               Intent intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recycler.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistMode mode = this.getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch(mode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            }
         }
      }

   }

   /**
    * The menu item id carries the row position set in onCreateItemContextMenu(), and the group id
    * selects the action. An id of -1 goes to the superclass. Every group handled here returns
    * true, even when the action is disabled or did nothing.
    */
   public boolean onContextItemSelected(MenuItem item) {
      boolean result = false;
      int index = item.getItemId();
      if (index != -1) {
         AudioItem audioItem;
         switch(item.getGroupId()) {
         case 1:
            // The three sound actions share one chain: with write-settings access they go to
            // requestSoundPermission, otherwise requestWriteSettingsPermission opens the system
            // screen and onActivityResult continues the chain.
            if (this.ringtoneMenuEnabled) {
               if (this.canWriteSettings()) {
                  this.requestSoundPermission(1, index);
               } else {
                  this.requestWriteSettingsPermission(1, index);
               }
            }

            result = true;
            break;
         case 2:
            if (this.notificationMenuEnabled) {
               if (this.canWriteSettings()) {
                  this.requestSoundPermission(2, index);
               } else {
                  this.requestWriteSettingsPermission(2, index);
               }
            }

            result = true;
            break;
         case 3:
            if (this.alarmMenuEnabled) {
               if (this.canWriteSettings()) {
                  this.requestSoundPermission(3, index);
               } else {
                  this.requestWriteSettingsPermission(3, index);
               }
            }

            result = true;
            break;
         case 4:
            // The share text comes from buildNowPlayingText for the long-pressed row, with the app
            // name as the fallback; a missing row or playlist shows an error toast instead of
            // sharing.
            if (this.shareMenuEnabled) {
               Intent shareIntent = null;
               String titleText;
               if (this.playlist != null) {
                  audioItem = this.playlist.getItem(index);
                  if (audioItem != null) {
                     titleText = this.buildNowPlayingText(audioItem);
                     if (titleText.length() == 0) {
                        titleText = this.getString(R.string.listening_to, AppResources.getAppName(this, this.themeId));
                     }
                  } else {
                     titleText = "";
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }

                  if (titleText.length() > 0) {
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null) {
                  this.startActivity(shareIntent);
               }
            }

            result = true;
            break;
         case 6:
            if (this.playlist != null) {
               audioItem = this.playlist.getItem(index);
               if (audioItem != null) {
                  audioItem.source.isLive();
                  // Storing the item and then showing the progress dialog lets onPrepareDialog
                  // start the matching metadata task.
                  this.pendingTrackItem = audioItem;
                  this.showDialog(3);
               }
            }

            result = true;
            break;
         case 11:
            if (this.playlist != null) {
               audioItem = this.playlist.getItem(index);
               // Downloads with autoplay only for downloadable tracks that are not live streams,
               // calling the bound cache service directly or sending a DOWNLOAD intent when it is
               // not bound.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                  if (this.cacheService != null) {
                     this.cacheService.downloadFile(audioItem.uri, false, true);
                  } else {
                     Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY", true);
                     this.startService(intent);
                  }

                  getAnalyticsEvent();
                  this.getActivityTitleForAnalytics();
               }
            }

            result = true;
            break;
         case 12:
            if (this.playlist != null) {
               audioItem = this.playlist.getItem(index);
               // Same as group 11 but with autoplay off.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                  if (this.cacheService != null) {
                     this.cacheService.downloadFile(audioItem.uri, false, false);
                  } else {
                     Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.AUTOPLAY", false);
                     this.startService(intent);
                  }
               }
            }

            result = true;
            break;
         case 13:
            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            if (this.playlist != null && this.cacheService != null) {
               audioItem = this.playlist.getItem(index);
               if (audioItem != null) {
                  this.cacheService.cancelDownload(audioItem.uri);
               }
            }

            result = true;
            break;
         case 14:
            this.playTrack(index);
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            result = true;
            break;
         case 15:
            this.playTrack(index);
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            result = true;
            break;
         case 16:
            // Pause applies only when the service plays this list and the row is playable;
            // otherwise the selection is consumed with no effect.
            if (this.audioService != null && this.playlist != null) {
               boolean currentPlaylist;
               if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                  currentPlaylist = true;
               } else {
                  currentPlaylist = false;
               }

               if (currentPlaylist) {
                  this.audioService.startIndex = 0;
                  this.audioService.setPlayOnReady(false);
                  Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                  this.startService(intent);
               }
            }

            result = true;
            break;
         case 17:
            // Stop uses the same gate as pause.
            if (this.audioService != null && this.playlist != null) {
               boolean currentPlaylist;
               if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                  currentPlaylist = true;
               } else {
                  currentPlaylist = false;
               }

               if (currentPlaylist) {
                  this.audioService.startIndex = 0;
                  this.audioService.setPlayOnReady(false);
                  Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                  this.startService(intent);
               }
            }

            result = true;
            break;
         case 18:
            // Rewind: for the playing list it seeks the service to 0 and resets the cache
            // progress, and for any other list it resets only the cache progress, which needs the
            // cache service; the rows are redrawn when either happened.
            if (this.audioService != null && this.playlist != null) {
               boolean currentPlaylist;
               if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                  currentPlaylist = true;
               } else {
                  currentPlaylist = false;
               }

               boolean update = false;
               if (currentPlaylist) {
                  this.audioService.startIndex = 0;
                  this.audioService.setPlayOnReady(false);
                  this.audioService.seekTo(0);
                  if (this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.indexOf(index), 0);
                  }

                  update = true;
               } else if (this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.indexOf(index), 0);
                  update = true;
               }

               if (update) {
                  RecyclerView.Adapter adapter = this.recycler.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            result = true;
            break;
         case 19:
            if (this.playlist != null) {
               // Deletes the cached file through the bound cache service, or through a DELETE
               // intent when it is not bound.
               audioItem = this.playlist.getItem(index);
               if (audioItem != null) {
                  if (this.cacheService != null) {
                     this.cacheService.deleteFile(audioItem.uri);
                  } else {
                     Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.FROM_URI", audioItem.uri);
                     this.startService(intent);
                  }
               }
            }

            result = true;
            break;
         default:
            return super.onContextItemSelected(item);
         }
      } else {
         result = super.onContextItemSelected(item);
      }

      return result;
   }

   /**
    * First permission step: it stores the action and row, explains the need, and on OK opens the
    * system write-settings screen for this package with request code 50, whose result
    * onActivityResult picks up. Cancel, back or an outside tap drops the pending pair.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = itemIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio263654.this.pendingRequestCode = -1;
               Audio263654.this.pendingItemIndex = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               int requestWriteSettings = 50;
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               // The package uri makes the system screen open the toggle for this app instead of a
               // generic list.
               intent.setData(Uri.parse("package:com.misavio.laguBTSkorea.BTSkorea"));
               Audio263654.this.startActivityForResult(intent, requestWriteSettings);
               break;
            default:
               Audio263654.this.pendingRequestCode = -1;
               Audio263654.this.pendingItemIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         public final void onCancel(DialogInterface dialog) {
            Audio263654.this.pendingRequestCode = -1;
            Audio263654.this.pendingItemIndex = -1;
         }
      });
   }

   /**
    * Builds the screen: it inflates the control bar, wires the buttons, sets up the list, restores
    * the saved state, and then picks the playlist source. If the playlist manager is not already
    * busy, an expandable playlist is loaded from its file, or a plain one is built at once from
    * the resource arrays; if it is busy, its coming broadcast is awaited. Ads, the display
    * rotation and the theme colors are set last.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio263654_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // An inflated id of -1 (View.NO_ID) leaves the inflated view with the id its layout gives
         // it.
         stub.setInflatedId(-1);
         View v = stub.inflate();
         if (v == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton btn = (ImageButton)this.findViewById(R.id.prev);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)this.findViewById(R.id.next);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
      // The list's own size does not change with its contents, which lets RecyclerView skip
      // relayouts when rows change.
      this.recycler.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recycler.setLayoutManager(this.layoutManager);
      if (this.themeId == -1) {
         this.themeId = AppResources.getThemeId(this);
      }

      boolean havePendingTrackInfoTask = false;
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A lookup in progress or an open track info dialog counts as pending work, which makes
         // the playlist load below accept only a maximum age of 0.
         havePendingTrackInfoTask = this.pendingTrackItem != null || this.showingTrackInfo;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      this.freshStart = savedInstanceState == null;
      // When the manager is already loading or expanding, for example after a rotation, no new
      // request is sent; the broadcast it sends later delivers the playlist.
      if (!Audio263654_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio263654_track_types, R.array
        		 .Audio263654_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxPlaylistAgeMillis = 0L;
            if (!this.showingTrackInfo && !havePendingTrackInfoTask) {
               // Without pending track info the saved playlist is accepted if it is up to one day
               // old (86400000 ms).
               maxPlaylistAgeMillis = 86400000L;
            }

            this.loadPlaylist(maxPlaylistAgeMillis);
         } else {
            // A playlist that needs no expansion is built directly from the four resource arrays,
            // so the list can be shown at once without the manager.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.key = "Audio263654/playlist_745790_495624_263654";
            Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this, R.array.Audio263654_track_files, R.array.Audio263654_track_titles, R
           		 .array.Audio263654_track_descriptions, R.array.Audio263654_track_types);
            resourceBuilder.expansionType = Playlist.ExpansionType.AUTOMATIC;
            resourceBuilder.playlistMode = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            resourceBuilder.ownerClassName = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshList();
         }
      } else {
         // On recreation the saved expandability and refresh flag are kept; only a fresh start
         // recomputes them.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio263654_track_types, R.array
           		 .Audio263654_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if (Audio263654_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // Hardware volume keys then change the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.setupAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 derives the colors from the toolbar theme; onToolbarSwatchReady can later replace them.
      this.applyThemeColors(-1);
   }

   /**
    * Creates the two managed dialogs. Id 2 is the track info dialog, whose OK and cancel handlers
    * both clear showingTrackInfo so it is not restored later. Id 3 is an indeterminate progress
    * dialog, which cancels the running lookup when dismissed and removes itself so the next
    * showDialog(3) builds a new one. Other ids go to super.
    */
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this))
               .setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
               Audio263654.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
               Audio263654.this.showingTrackInfo = false;
            }
         });
         dialog = builder.create();
         break;
      case 3:
         ProgressDialog dlg = new ProgressDialog(this);
         dialog = dlg;
         dlg.setMessage(this.getString(R.string.getting_track_info));
         dlg.setIndeterminate(true);
         dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
               // Cancelling passes true so a running lookup thread may be interrupted; with no
               // task running, the dialog closes without being removed.
               if (Audio263654.this.trackInfoTask != null) {
                  Audio263654.this.trackInfoTask.cancel(true);
                  Audio263654.this.trackInfoTask = null;
                  Audio263654.this.pendingTrackItem = null;
                  Audio263654.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Inflates the options menu, pins the share item or removes it, and keeps the refresh item only
    * when needRefreshAction is set, starting its animation if one was requested before the menu
    * existed.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareMenuItemShown) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.progressStartPending) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels any running lookup and drops the service reference so later callbacks find no
    * service.
    */
   protected void onDestroy() {
      super.onDestroy();
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
   }

   /**
    * mute marks an item this method handled, so super is not asked. The shuffle items leave it
    * false, so super is also consulted after the mode changes, and the repeat items set it only
    * when a playlist exists.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean mute = false;
      Intent intent;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         mute = true;
         break;
      case R.id.refresh:
         // The visible row is saved before expandPlaylist rebuilds the list, so refreshList can
         // scroll back to it.
         this.savePosition();
         this.expandPlaylist();
         getAnalyticsEvent();
         this.getActivityTitleForAnalytics();
         mute = true;
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            mute = true;
         }
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            mute = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            mute = true;
         }
         break;
      case R.id.share:
         String trackTitle = "";
         // The share text uses the service's current track while one exists, skipping the no_track
         // placeholder; otherwise it uses the local playlist's current item, and failing both the
         // app name.
         if (this.audioService != null && this.audioService.hasTrack()) {
            String trackTitleText = this.audioService.getTrackTitle();
            if (trackTitleText != null && trackTitleText.length() > 0 && !trackTitleText.equals(this.getString(R.string.no_track))) {
               trackTitle = this.getString(R.string.listening_to, trackTitleText);
            }

            AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null && audioItem.isUriVisible()) {
               if (trackTitle.length() > 0) {
                  trackTitle = trackTitle + " ";
               }

               trackTitle = trackTitle + audioItem.uri;
            }
         } else if (this.playlist != null) {
            int currentIndex = this.playlist.getCurrentIndex();
            if (currentIndex != -1) {
               AudioItem audioItem = this.playlist.getCurrentItem();
               trackTitle = this.buildNowPlayingText(audioItem);
            } else {
               trackTitle = "";
            }
         }

         if (trackTitle.length() == 0) {
            trackTitle = this.getString(R.string.listening_to, AppResources.getAppName(this, this.themeId));
         }

         intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
         this.startActivity(intent);
         mute = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
         break;
      case R.id.stop:
         if (this.audioService != null) {
            intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(intent);
         }

         mute = true;
      }

      return mute || super.onOptionsItemSelected(item);
   }

   /**
    * Saving here means the scroll row survives even when onStop and onDestroy follow.
    */
   protected void onPause() {
      super.onPause();
      this.savePosition();
      this.retainingInstance = false;
   }

   /**
    * Id 2 fills the track info dialog from the trackInfo fields, showing each of the five sections
    * only when its text is non-empty. Id 3 starts the lookup for pendingTrackItem: live streams
    * use the HTML task unless the uri is the one stored in lastBadHtml, assets use
    * AssetMetadataTask, and other items use FileMetadataTask. This also runs when managed dialogs
    * are restored after recreation, so a restored pending item starts its lookup again.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      TextView tv;
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  tv.setText(this.trackInfoTitle);
               } else {
                  tv.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View header = this.trackInfoView.findViewById(R.id.artist_heading);
            View headerLine = this.trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }

               if (headerLine != null) {
                  headerLine.setVisibility(View.VISIBLE);
               }

               if (tv != null) {
                  tv.setText(this.trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }

               if (headerLine != null) {
                  headerLine.setVisibility(View.GONE);
               }

               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            header = this.trackInfoView.findViewById(R.id.album_heading);
            headerLine = this.trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }

               if (headerLine != null) {
                  headerLine.setVisibility(View.VISIBLE);
               }

               if (tv != null) {
                  tv.setText(this.trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }

               if (headerLine != null) {
                  headerLine.setVisibility(View.GONE);
               }

               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            header = this.trackInfoView.findViewById(R.id.year_heading);
            headerLine = this.trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }

               if (headerLine != null) {
                  headerLine.setVisibility(View.VISIBLE);
               }

               if (tv != null) {
                  tv.setText(this.trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }

               if (headerLine != null) {
                  headerLine.setVisibility(View.GONE);
               }

               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            headerLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }

               if (headerLine != null) {
                  headerLine.setVisibility(View.VISIBLE);
               }

               if (tv != null) {
                  tv.setText(this.trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }

               if (headerLine != null) {
                  headerLine.setVisibility(View.GONE);
               }

               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }

            header = this.trackInfoView.findViewById(R.id.description_heading);
            headerLine = this.trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }

               if (headerLine != null) {
                  headerLine.setVisibility(View.VISIBLE);
               }

               if (tv != null) {
                  tv.setText(this.trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the text has been laid out; an earlier
                  // scroll would be clamped to a shorter view.
                  final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (sv != null) {
                     sv.post(new Runnable() {
                        public final void run() {
                           sv.scrollTo(0, Audio263654.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }

               if (headerLine != null) {
                  headerLine.setVisibility(View.GONE);
               }

               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         final AudioItem pendingItem = this.pendingTrackItem;
         if (pendingItem != null) {
            if (pendingItem.source.isLive()) {
               String url = pendingItem.uri;
               if (this.isNewHtml(url)) {
                  this.pendingTrackItem = pendingItem;
                  HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio263654StreamInfoCallback(this, pendingItem));
                  this.trackInfoTask = htmlTask;
                  htmlTask.execute(new String[]{url});
               } else {
                  // A uri known to have failed gets an immediate result with empty metadata and no
                  // network task.
                  this.showTrackInfo(pendingItem, StreamMetadata.empty());
               }
            } else {
               this.pendingTrackItem = pendingItem;
               TrackInfoCallback callback = new Audio263654TrackTagsCallback(this, pendingItem);
               if (pendingItem.isAsset()) {
                  AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                  this.trackInfoTask = assetTask;

                  try {
                     String fname = pendingItem.uri;
                     String subdir = this.playlist != null ? this.playlist.folder : null;
                     if (subdir != null && !"".equals(subdir)) {
                        // With playlist folder "music" and uri "a.mp3" the asset opened is
                        // "music/a.mp3"; a null or empty folder leaves the uri as it is.
                        fname = subdir + "/" + fname;
                     }

                     AssetFileDescriptor afd = this.getAssets().openFd(fname);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Audio263654ShowItemInfo(this, pendingItem));
                     }
                  }
               } else {
                  FileMetadataTask fileTask = new FileMetadataTask(callback);
                  this.trackInfoTask = fileTask;
                  fileTask.execute(new String[]{pendingItem.uri});
               }
            }
         } else if (this.handler != null) {
            // With no pending item, for example a restored dialog without a saved item, a failure
            // report is posted instead.
            this.handler.post(new Audio263654ReportTrackInfoFailure(this));
         }
      }

   }

   /**
    * Checks the shuffle and repeat submenu entries that match the saved modes, so the menu agrees
    * with the icons; an unknown repeat mode checks "off".
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem mi = menu.findItem(R.id.shuffle_mode);
      if (mi != null) {
         SubMenu sub = mi.getSubMenu();
         if (sub != null) {
            boolean shuffle = this.getShuffleMode() != Playlist.PlaylistMode.SEQUENTIAL;
            mi = sub.findItem(shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
            if (mi != null) {
               mi.setChecked(true);
            }
         }
      }

      mi = menu.findItem(R.id.repeat_mode);
      if (mi != null) {
         SubMenu sub = mi.getSubMenu();
         if (sub != null) {
            int id;
            switch(this.getRepeatMode()) {
            case OFF:
               id = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               id = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               id = R.id.repeat_mode_all;
               break;
            default:
               id = R.id.repeat_mode_off;
            }

            mi = sub.findItem(id);
            if (mi != null) {
               mi.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1, 2 and 3 run setAsSound for the stored row when the first result is a grant; an empty
    * result array, which the platform gives when the request is interrupted, does nothing. The
    * pending pair is cleared for every code, including those passed to super.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * Coming back to a stopped activity, an expandable playlist is brought up to date: EXPANDED
    * status expands it again and SAVED loads the file if it is at most a day old; other statuses
    * change nothing.
    */
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistManagerStatus playlistStatus = Audio263654_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (playlistStatus == PlaylistManagerStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   protected void onResume() {
      super.onResume();
   }

   /**
    * Marks that a non-configuration instance is being handed to the next activity instance;
    * onPause resets the flag.
    */
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys written here are the ones onCreate reads back; the scroll offset is taken from the
    * live dialog only while it is showing, otherwise the last stored value is not saved.
    */
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      if (this.pendingTrackItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View v = this.trackInfoView.findViewById(R.id.scrollview);
         if (v != null) {
            this.trackInfoScrollY = v.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
      savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      savedInstanceState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the audio service with a START action unless a bind is live or already requested, binds
    * the cache service, registers the three receivers once each, and refreshes the seek bar; with
    * no service connected yet, that refresh only disables the bar.
    */
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getDefaultPlayMode(this);
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         // A bind intent is not delivered to onStartCommand, so this action does not start
         // playback; the connection callback does the playlist handover.
         Intent intent = new Intent("com.misavio.laguBTSkorea.BTSkorea.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }
      // cacheBound becomes true only when the connection arrives, so the cache bind is repeated on
      // every start until then.
      if (!this.cacheBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      if (this.serviceReceiver == null) {
         filter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.broadcast.STATE_CHANGED");
         filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.POSITION_CHANGED");
         filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.TRACK_CHANGED");
         filter.addAction("com.misavio.laguBTSkorea.BTSkorea.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.serviceReceiver = new AudioServiceReceiver();
         if (this.serviceReceiver != null) {
            this.registerReceiver(this.serviceReceiver, filter);
         }
      }

      if (this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if (this.playlistReceiver == null) {
         filter = new IntentFilter("com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless the manager is busy saving or expanding, stops the cache
    * check, unbinds both services, unregisters all three receivers and drops the cached title and
    * seek bar views so onStart looks them up again.
    */
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio263654_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheCheckTask != null) {
         this.cacheCheckTask.cancel(true);
         this.cacheCheckTask = null;
      }

      // bindRequested is tested rather than serviceBound so a bind that has not connected yet is
      // still released.
      if (this.bindRequested) {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }
      if (this.cacheBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheBound = false;
      }

      if (this.serviceReceiver != null) {
         this.unregisterReceiver(this.serviceReceiver);
         this.serviceReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Clearing the title view makes the next updateSeekBar rewrite the title from the service.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * primaryColor -1 leaves the control bar background alone; the accent color is always handed to
    * applyThemeColors, where -1 means use the theme.
    */
   protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
      if (primaryColor != -1) {
         this.toolbarColor = primaryColor;
         LinearLayout ll = (LinearLayout)this.findViewById(R.id.music_controls);
         if (ll != null) {
            ll.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(accentColor);
   }

   protected void onUserLeaveHint() {
   }

   // Refreshes the seek bar and elapsed time once a second while a track is playing.
   private Runnable progressUpdater = new Runnable() {
      // The loop ends by itself: it posts again only while the service is playing, so a pause or
      // stop needs no explicit cancel.
      public final void run() {
         if (Audio263654.this.audioService != null) {
            if (Audio263654.this.seekBar != null) {
               int pos = Audio263654.this.audioService.getPosition();
               if (pos != -1) {
                  Audio263654.this.seekBar.setProgress(pos);
                  Audio263654.this.setCurrentTime(TimeFormatter.format(pos));
               } else {
                  Audio263654.this.seekBar.setProgress(pos);
                  Audio263654.this.setCurrentTime("0:00");
               }

               if (Audio263654.this.audioService.isPlaying()) {
                  Audio263654.this.seekBar.postDelayed(Audio263654.this.progressUpdater, 1000L);
               }
            }

         }
      }
   };

   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Every broadcast is ignored unless the service is playing this activity's list. STATE_CHANGED
    * updates the title, buttons, progress and pause blinker for each playback state and then
    * redraws the rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the
    * title; ERROR shows the error message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audio263654.this.isPlayingPlaylist()) {
            if ("com.misavio.laguBTSkorea.BTSkorea.broadcast.STATE_CHANGED".equals(action)) {
               String stateName = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.STATE");
               intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.extra.PLAYER_TYPE", 0);
               // valueOf throws on a name that is not a PlaybackState, and on a missing extra, so
               // the service must always send a valid STATE.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
               switch(state) {
               case Preparing:
                  if (Audio263654.this.audioService != null) {
                     Audio263654.this.setTrackTitle(Audio263654.this.audioService.getTrackTitle());
                  }

                  Audio263654.this.updateControlButtons(true);
                  // Leaving the paused state stops the blinker and forces the label visible, since
                  // a tick may have left it hidden.
                  if (Audio263654.this.blinker != null && Audio263654.this.currentTimeView != null) {
                     Audio263654.this.blinker.stop();
                     Audio263654.this.currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (Audio263654.this.seekBar != null) {
                     Audio263654.this.seekBar.setProgress(0);
                  }

                  Audio263654.this.setCurrentTime("0:00");
                  break;
               case Stopped:
                  if (Audio263654.this.seekBar == null) {
                     Audio263654.this.seekBar = (SeekBar)Audio263654.this.findViewById(R.id.seekbar);
                  }

                  if (Audio263654.this.seekBar != null) {
                     Audio263654.this.seekBar.setProgress(0);
                  }

                  Audio263654.this.setCurrentTime("0:00");
                  Audio263654.this.updateControlButtons(false);
                  if (Audio263654.this.blinker != null && Audio263654.this.currentTimeView != null) {
                     Audio263654.this.blinker.stop();
                     Audio263654.this.currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // On stop the title is blanked unless it already shows no_track.
                  if (Audio263654.this.statusText != null && !Audio263654.this.statusText.equals(Audio263654.this.getString(R.string.no_track))) {
                     Audio263654.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  // updateSeekBar restarts the once-a-second progress loop that ended when
                  // playback paused or stopped.
                  Audio263654.this.updateSeekBar();
                  Audio263654.this.updateControlButtons(true);
                  if (Audio263654.this.blinker != null && Audio263654.this.currentTimeView != null) {
                     Audio263654.this.blinker.stop();
                     Audio263654.this.currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  Audio263654.this.updateControlButtons(false);
                  if (Audio263654.this.blinker != null) {
                     Audio263654.this.blinker.start();
                  }
                  break;
               default:
                  break;
               }

               RecyclerView.Adapter adapter = Audio263654.this.recycler.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.misavio.laguBTSkorea.BTSkorea.broadcast.POSITION_CHANGED".equals(action)) {
               if (Audio263654.this.seekBar != null) {
                  // The position defaults to 0 when the extra is missing.
                  int position = intent.getIntExtra("com.misavio.laguBTSkorea.BTSkorea.extra.SEEK_POSITION", 0);
                  Audio263654.this.seekBar.setProgress(position);
                  Audio263654.this.setCurrentTime(TimeFormatter.format(position));
               }
            } else if ("com.misavio.laguBTSkorea.BTSkorea.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // Empty text becomes no_track. While the service is stopped and the title shows
               // something other than no_track, new text is blanked: a stopped service reporting
               // "Song" leaves an empty title.
               String trackTitleText = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.NOW_PLAYING_TEXT");
               if (trackTitleText != null && trackTitleText.length() != 0) {
                  if (Audio263654.this.audioService != null && Audio263654.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio263654.this.statusText != null && !Audio263654.this.statusText.equals(Audio263654.this.getString(R.string.no_track))) {
                     trackTitleText = "";
                  }
               } else {
                  trackTitleText = Audio263654.this.getString(R.string.no_track);
               }

               Audio263654.this.setTrackTitle(trackTitleText);
            } else if (!"com.misavio.laguBTSkorea.BTSkorea.broadcast.TRACK_CHANGED".equals(action) && "com.misavio.laguBTSkorea.BTSkorea.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  Audio263654.this.setTrackTitle(errorMessage);
               }
            }
         }

      }
   }

   /**
    * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current
    * playlist, put the saved modes back on it, sync it into the service and redraw the list and
    * icons; LOADED also writes the list back through the manager and restarts the blinker when
    * paused, while EXPANDED stops the refresh animation. NOT_LOADED falls back to expandPlaylist,
    * and an ERROR carrying ERROR_EXPANDING stops the animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         boolean svcIsCurrentPlaylist = true;
         String action = intent.getAction();
         Playlist p_playlist;
         Playlist svc_playlist;
         if ("com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (Audio263654.this.audioService != null) {
               svc_playlist = Audio263654.this.audioService.getPlaylist();
               // Compared with the old local playlist before it is replaced: the service counts as
               // on our list when it has no list or an equal one, and as not on it when there is
               // no service at all.
               if (svc_playlist != null && !svc_playlist.isSameAs(Audio263654.this.playlist)) {
                  svcIsCurrentPlaylist = false;
               }
            } else {
               svcIsCurrentPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = Audio263654.this.getRepeatMode();
            Playlist.PlaylistMode shuffleMode = Audio263654.this.getShuffleMode();
            p_playlist = Audio263654_PlaylistManager.getCurrentPlaylist();
            if (p_playlist != null) {
               Audio263654.this.playlist = p_playlist;
               Audio263654.this.playlist.repeatMode = repeatMode;
               Audio263654.this.playlist.playlistMode = shuffleMode;
               Audio263654.this.syncServicePlaylist(Audio263654.this.playlist);
               Audio263654.this.refreshList();
               Audio263654.this.updateShuffleIcon(Audio263654.this.getShuffleMode());
               Audio263654.this.updateRepeatIcon(Audio263654.this.getRepeatMode());
               Audio263654.this.savePlaylist();
               // When the service was on the old list it gets the new one directly, after
               // syncServicePlaylist's own handover.
               if (svcIsCurrentPlaylist) {
                  Audio263654.this.audioService.setPlaylist(Audio263654.this.playlist);
                  Audio263654.this.audioService.startIndex = 0;
               }

               Audio263654.this.updateSeekBar();
               if (Audio263654.this.audioService != null && Audio263654.this.isPlayingPlaylist()) {
                  AudioService.PlaybackState state = Audio263654.this.audioService.getPlaybackState();
                  if (state == AudioService.PlaybackState.Paused) {
                     if (Audio263654.this.blinker != null) {
                        Audio263654.this.blinker.start();
                     }
                  }
               }
            }
         } else if ("com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio263654.this.expandPlaylist();
         } else if ("com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Audio263654.this.audioService != null) {
               svc_playlist = Audio263654.this.audioService.getPlaylist();
               if (svc_playlist != null && !svc_playlist.isSameAs(Audio263654.this.playlist)) {
                  svcIsCurrentPlaylist = false;
               }
            } else {
               svcIsCurrentPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = Audio263654.this.getRepeatMode();
            Playlist.PlaylistMode shuffleMode = Audio263654.this.getShuffleMode();
            p_playlist = Audio263654_PlaylistManager.getCurrentPlaylist();
            if (p_playlist != null) {
               Audio263654.this.playlist = p_playlist;
               Audio263654.this.playlist.repeatMode = repeatMode;
               Audio263654.this.playlist.playlistMode = shuffleMode;
               Audio263654.this.syncServicePlaylist(Audio263654.this.playlist);
               Audio263654.this.refreshList();
               Audio263654.this.updateShuffleIcon(Audio263654.this.getShuffleMode());
               Audio263654.this.updateRepeatIcon(Audio263654.this.getRepeatMode());
               if (svcIsCurrentPlaylist) {
                  Audio263654.this.audioService.setPlaylist(Audio263654.this.playlist);
                  Audio263654.this.audioService.startIndex = 0;
               }
            }

            Audio263654.this.stopRefreshAnimation();
         } else if (!"com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.misavio.laguBTSkorea.BTSkorea.Audio263654.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.misavio.laguBTSkorea.BTSkorea.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect
               // here.
               PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
               switch(status) {
               case ERROR_EXPANDING:
                  Audio263654.this.stopRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   /**
    * Background pass that brings the cache records in line with the files and with playback. For
    * each playlist item the cached flag is cleared unless orphan removal is on and the file
    * exists, queued items are downloaded when auto download is on, PLAYING or STREAMING records of
    * items that are not current become STOPPED, and the current item's record follows the
    * service's state. The loop stops early once the task is cancelled, as onStop does.
    */
   final class CacheCheckTask extends AsyncTask {
      Audio263654 activity;

      protected final Object doInBackground(Object[] params) {
         boolean somethingChanged = false;
         if (this.activity.playlist != null && this.activity.cacheService != null) {
            boolean autoDelete = CachePreferences.shouldRemoveOrphanedFiles();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
               boolean isPlayingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // When the service plays another list, the comparison is made against the empty
               // item.
               AudioItem playingItem = isPlayingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String path = item.uri;
                     boolean isItemPlaying = item.isSameAs(playingItem);
                     if (this.activity.cacheService.hasItem(path)) {
                        CacheItem ci = this.activity.cacheService.getItem(path);
                        // With orphan removal on and the file present, the flag stays set; in
                        // every other case a cached record is cleared.
                        if (ci.cached && !(autoDelete && this.exists(path))) {
                           this.activity.cacheService.setCached(path, false);
                           somethingChanged = true;
                        }

                        CacheItem.CacheItemState ciState = ci.state;
                        if (autoDownload && ciState == CacheItem.CacheItemState.QUEUED) {
                           if (item.isDownloadable() && !item.source.isLive()) {
                              this.activity.cacheService.downloadFile(item.uri, false, false);
                           }
                        } else if (ciState == CacheItem.CacheItemState.PLAYING || ciState == CacheItem.CacheItemState.STREAMING) {
                           if (!isPlayingPlaylist || !isItemPlaying) {
                              this.activity.cacheService.setStatus(path, CacheItem.CacheItemState.STOPPED);
                              somethingChanged = true;
                           }
                        }
                     }

                     // The current item's record is set from the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused, and untouched when stopped.
                     if (isPlayingPlaylist && isItemPlaying) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setStatus(path, CacheItem.CacheItemState.STREAMING);
                              somethingChanged = true;
                           } else {
                              this.activity.cacheService.setStatus(path, CacheItem.CacheItemState.PLAYING);
                              somethingChanged = true;
                           }
                        } else if (this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setStatus(path, CacheItem.CacheItemState.PAUSED);
                           somethingChanged = true;
                        }
                     }
                  }
               }
            } else {
               // Without the audio service only the cached flags are checked; no download or
               // status changes are made.
               int count = this.activity.playlist.size();

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     String path = item.uri;
                     if (this.activity.cacheService.hasItem(path) && this.activity.cacheService.getItem(path).cached && !(autoDelete && this.exists(path))) {
                        this.activity.cacheService.setCached(path, false);
                        somethingChanged = true;
                     }
                  }
               }
            }
         }

         return somethingChanged;
      }

      protected final void onCancelled() {
      }

      protected final void onPostExecute(Object result) {
         Boolean somethingChanged = (Boolean)result;
         // The rows are redrawn only when the pass finished without cancellation and changed at
         // least one record.
         if (!this.isCancelled() && somethingChanged && this.activity.recycler != null) {
            RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }

      // Checks whether the cached copy of the given track is still present on disk.
      private boolean exists(String path) {
         // Resolves the cache service's local path for the track uri; a null or empty path, or no
         // cache service, counts as missing.
         return this.activity.cacheService != null && path != null && path.length() > 0 && new File(this.activity.cacheService.getPath(path)).exists();
      }
   }
}
