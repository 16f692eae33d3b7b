package com.galravik.usaclassicrockradio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio97151 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   
    private static boolean isEnabled = true;
   
    /**
     * Stays -1 until onCreate fills it from StationNames.getStationId. It is used only to name the
     * station in share messages when no track text is available.
     */
    int stationIndex = -1;

    // set when we ask for permission to set the ringtone
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode. A value of -1 in either field means no request is pending,
     * and onActivityResult only resumes the request when both are set. Codes 1, 2 and 3 select
     * ringtone, notification and alarm, matching the switch in setRingtoneWithPermission.
     */
    private int pendingRequestIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created lazily by showStatusToast and then reused, so quick repeated shuffle or repeat
     * toggles replace the text of one toast instead of queueing new ones.
     */
    private Toast toast = null;   
   
    private int toolbarColor; // (toolbar background color)
    /**
     * Holds the initial value until applyToolbarColors overwrites it from the toolbar theme or the
     * swatch text color. The play, pause and stop icons and both text views are tinted with it.
     */
    private int controlColor = -536870913; // (color for the control buttons and texts)
   
    /**
     * Recomputed in applyToolbarColors from the toolbar theme's accent, with controlColor passed
     * as the fallback.
     */
    private int accentColor = -536870913;
   
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is set as soon as
     * bindService is called and is cleared in onStop, so onStart does not start a second bind
     * while one is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Holds the boolean returned by bindService in onStart and is also set in onServiceConnected.
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * These flags decide which context-menu entries are added and are checked again when an entry
     * is picked. With the values set here, the ringtone, notification and alarm entries are not
     * added, and the share entry is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;       // (controls whether to put up the 'share' context menu item)
    private boolean shareMenuShown = true;       // (controls whether to put up the 'share' menu)

    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and removed in
     * onStop, so these broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Flipped on each blink tick so that successive ticks alternately show and hide the time text.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread. Dialog work from the track-info path goes through it.
     */
    private final Handler handler = new Handler();
    
    private int displayRotation = -1;   // last display rotation value

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 when absent. Whichever of
     * refreshPlaylistAdapter or onServiceConnected first has both a playlist and a service
     * consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
   
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the track list must be expanded by the playlist manager rather than built from
     * resources. It is saved across recreation, decides whether onStop saves the playlist, and
     * decides whether onRestart reloads it.
     */
    private boolean playlistExpandable;
   
    private CacheLoader cacheLoader;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a running
     * reconciliation pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * True only on a fresh launch that did not come from a notification. Once the service and the
     * playlist are both ready, it plays track 0 unless autoPlayTrack names a track.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
   
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * Mirrors the text last put in the title, even when no title view exists yet. It is saved in
     * the instance state and compared with the no_track string to decide whether to clear the
     * title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // menu items
    private MenuItem refreshMenuItem;

    /**
     * True when a progress animation was asked for before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved under the "StartProgressWhenActionReady"
     * key.
     */
    private boolean progressAnimating;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it to true when
     * the playlist is expandable.
     */
    private boolean needRefreshAction;

    // track info dialog
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info scroll view. It is saved on recreation, posted back after
     * layout in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The title and the text fields below it are filled by fillTrackInfo and drawn by
     * onPrepareDialog. A null or empty value hides that section's heading, separator and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress. It is saved as
     * a parcelable, so a recreated activity treats the track-info dialog as showing and loads the
     * playlist with a max age of 0.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task. Cancelling the progress dialog and onDestroy both cancel it through
     * this reference.
     */
    TrackInfoTask pendingTrackInfoTask;

    // url of the last stream whose info could not be read
    volatile String lastBadHtml;

   
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    
	@Override
	public void onDelayedAdLoad() {
		// The superclass runs first, and then the ad is placed in the content ad layout.
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}
   
    @Override
	protected void onToolbarSwatchReady(int swatchColor, int statusColor) {
		// A white swatch is treated as no usable swatch, so the controls strip keeps its current
		// background. The text colors are still applied below.
		if(swatchColor != Color.WHITE) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
        // Given white, applyToolbarColors takes the text color from the toolbar theme; given any
        // other color, it uses that color as is.
        applyToolbarColors(statusColor);
   }
   
    @Override
	protected boolean isDetailActivity() {
		return false;
	}

   
    @Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97151_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
   
    @Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    private static String buildAnalyticsEventName() {
       // Produces "radio_event", the lowercased activity type followed by "_event".
       return "Radio".toLowerCase() + "_event";
    }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
   
	private static boolean isExternalStorageMounted() {
		// Only the exact MEDIA_MOUNTED state counts. A read-only mount reports a different state
		// string and is treated as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
   
	// if we already have the WRITE_EXTERNAL_STORAGE permission, then just set the ringtone, otherwise ask for
	// the appropriate permission, and we'll set the ringtone in onRequestPermissionsResult() if we get it
	private void setRingtoneWithPermission(int type, int trackIndex) {
	  // save the pending parameters
	  pendingRequestCode = type;
	  // The pair is stored before branching because the dialog callbacks and
	  // onRequestPermissionsResult run later and read it from these fields.
	  pendingRequestIndex = trackIndex;
	  // When storage permission is missing, the ringtone is set later, from
	  // onRequestPermissionsResult, if the permission is granted.
	  if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		// Should we show an explanation?
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// show rationale for requesting this permission, then request it
			showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE :
								// The pending type is passed as the request code, so
								// onRequestPermissionsResult can dispatch on 1, 2 or 3 and look up
								// the track from pendingRequestIndex.
								ActivityCompat.requestPermissions(Radio97151.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
							// A "no" answer, like any button other than "yes", drops the pending
							// request, so no later permission result acts on it.
							default :
							  pendingRequestCode = -1;
							  pendingRequestIndex = -1;
							  break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					  // Dismissing the dialog by back or by an outside touch also drops the
					  // request, in the same way as a "no".
					  pendingRequestCode = -1;
					  pendingRequestIndex = -1;
					}
				});
		} else {
			// request the permission before explaining
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
	  } else {
		// we have permission
		switch (type) {
		  // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types. Any
		  // other value sets nothing, but the pending pair is still cleared below.
		  case 1:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		  case 2:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		  case 3:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	  }
	}

    // sets the ringtone; the intent is sent to the SetRingtoneService
	private void setRingtone(int trackIndex, int type) {
		// Checks run in this order: external storage mounted, playlist present, index valid, item
		// not a live stream, and phone capable when the type is ringtone. Each failure shows its
		// own long toast and stops there.
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				// isValidIndex is checked first so an out-of-range position becomes the "could not
				// get selected item" toast instead of a getItem call.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						String typeString = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString),
								Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type is refused on a device without telephony.
						// Notification and alarm sounds go ahead.
						if(!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// launch the intent service to set the ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeString = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString),
				 Toast.LENGTH_LONG).show();
		}
	}
   
    /**
     * Maps the three RingtoneManager types to display strings for toasts. Any other type throws
     * IllegalArgumentException; setRingtone is only called with those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int typeString;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeString = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeString = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeString = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeString);
    }
   
   /**
    * False whenever the service or the playlist is null. Broadcast handling, UI refreshes and the
    * prev/next routing all use it as their gate.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null &&
         playlist != null &&
         playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false. For
    * example, a device reporting PHONE_TYPE_NONE gets false here, and the ringtone menu entry is
    * left out.
    */
   private boolean hasCellularPhone() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
	
   /**
    * Asks the playlist manager service to rebuild the track list from the resource arrays. The
    * progress animation started at the end is stopped by PlaylistManagerReceiver on
    * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
    */
   private void expandPlaylist() {
      Intent intent;
   
      intent = new Intent("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                         Radio97151_PlaylistManager.class);

      Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
      pex.path = "Radio97151/radio_playlist_468308_504518_97151";
      pex.expandMode = Playlist.ExpandMode.AUTOMATIC;
      // Uses the saved shuffle preference when there is one, so a rebuilt list keeps the user's
      // shuffle choice.
      pex.shuffleMode = getPlaylistMode();
      pex.repeatMode = Playlist.RepeatMode.OFF;
      pex.id = getClass().getName();
      // The starting playlist travels through a static slot on the manager class, not through the
      // intent, and it is filled before the service is started.
      Radio97151_PlaylistManager.setCurrentPlaylist(pex.build());
   
      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97151_track_files);
      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97151_track_titles);
      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97151_track_descriptions);
      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97151_track_types);
      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97151_playlist.json");
      // Asks the manager to save the list after expanding it, which is why the PLAYLIST_EXPANDED
      // branch of the receiver makes no savePlaylist call.
      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
   
      startService(intent);
      startProgressAnimation();
   }

   /**
    * Saves the current playlist to the same JSON file name used for loading. The list goes through
    * the manager's static slot before the SAVE intent is sent.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.action.SAVE", null, this,
                         Radio97151_PlaylistManager.class);
      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97151_playlist.json");
      Radio97151_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // hands the given playlist to the audio service, carrying over the current track of the service's playlist
   private void applyPlaylistToService(Playlist newPlaylist) {
      // Does nothing until both a bound service and a playlist exist.
      if(audioService == null || newPlaylist == null) return;
      Playlist servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null) {
         Playlist.prepare();
         // When the service's list already matches the activity's old list, no index carry-over is
         // needed; only the state copy and the hand-over below run.
         if(!servicePlaylist.matches(playlist)) {
            // A service playing an unrelated playlist keeps it; the new list is not pushed to the
            // service.
            if(!servicePlaylist.isSamePlaylist(newPlaylist)) return;
            // The service's index is trusted only when the item at that index is the service's
            // current item. Otherwise the current item is looked up in the new list by identity
            // and then by URI. For example, if the service reports index 4 while playing an item
            // found at position 7 of the new list, index becomes 7.
            int index = servicePlaylist.getCurrentIndex();
            if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
               AudioItem currentItem = audioService.getCurrentItem();
               if(currentItem != null) {
                  index = newPlaylist.indexOf(currentItem);
                  if(index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
               } else {
                  index = -1;
               }
            }
            // An index of -1, or any other index that is invalid in the new list, leaves the new
            // list's own current index unchanged.
            if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
         }
         // The new list takes over the service's playback state so rows render the playing or
         // paused track correctly.
         newPlaylist.playbackState = audioService.getState();
      }
      // When the service had no playlist at all, the new list is handed over directly with no
      // index or state adjustment.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
   }
   
    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it. It then
     * restores the saved scroll position and consumes any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null) return;
        
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97151));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }
        // sets the list index to the saved position
        restoreListIndex();
        // With no playlist the auto-play flags stay set, so a later call or onServiceConnected can
        // still act on them.
        if(playlist == null) return;

        // if an autoPlayTrack index was set, start playing with that index now
        if(audioService != null && autoPlayTrack >= 0) {
           boolean isRelatedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
           
           // Playback is started only while the service is stopped, or paused on a different
           // playlist. A track already playing or paused on this station is never restarted.
           if(audioService.isStopped() || (audioService.isPaused() && !isRelatedPlaylist)) {
              playTrack(autoPlayTrack);
           }
           autoPlayTrack = -1;
           autoPlayPending = false;
        }
        else if(audioService != null && autoPlayPending) {
            boolean isRelatedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !isRelatedPlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }
   
	@Override
	public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
		playTrack(position);

		buildAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses its group id as the action code and the row position as its item id;
		// onContextItemSelected reads both back. Nothing is added for invalid positions.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; otherwise the header falls
				// back to a generic title.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, matching the check in setRingtone.
			if(ringtoneAllowed && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
   
    /**
     * Starts playing the selected track through the audio service.
     * @param trackIndex The index of the track to play
     */
    private void playTrack(int trackIndex) {
       // The playlist's current index is moved first, so the service starts from the right track
       // and the adapter highlights it. The item itself is then read through the adapter.
       if(playlist != null) playlist.setCurrentIndex(trackIndex);
       PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
       AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
      
       if(item != null) {
          // Without a bound service nothing is started and no bind is attempted here.
          if(audioService != null) {
             audioService.setPlaylist(playlist);
             audioService.playerType = 3;
             // Auto-play is switched off before the explicit play request, so the service acts
             // only on the index in the intent.
             audioService.setAutoPlay(false);

             Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
             intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", trackIndex);
             startService(intent);
             
             // Clearing titleView makes updatePlaybackUi refill the title from the service's
             // now-playing text, because it does so only when titleView is null.
             titleView = null;
             // When not yet bound, the same play intent is used to bind; the UI is then refreshed
             // in onServiceConnected instead of here.
             if(!serviceBound) {
                 serviceBinding = true;
                 bindService(intent,	playbackServiceConnection, Context.BIND_AUTO_CREATE);
             } else {
                 updatePlaybackUi();
             }
          }
       }
    }
   
    private SharedPreferences getPrefs() {
        // The shuffle and repeat choices ("PLAYLIST_MODE", "REPEAT_MODE") live in this named
        // preferences file. The list position lives in the activity's own getPreferences file.
        return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode getPlaylistMode() {
      // Order of precedence: the saved preference, then the playlist's mode, then the service's
      // mode, then SEQUENTIAL. A saved name that matches no ShuffleMode makes valueOf throw
      // IllegalArgumentException.
      String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      if(mode == null) {
         if(playlist != null) mode = playlist.shuffleMode;
         else if(audioService != null) mode = audioService.getShuffleMode();
         else mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
    }
    
    
    /**
     * Reads "listIndex" from the activity's private preferences, defaulting to 0, and scrolls
     * there. It has no effect until the layout manager exists.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
               layoutManager.scrollToPosition(savedIndex);
            }
        }
    }
   
    /** Save the current position of the list in a preference so that it can be restored the next time the list is viewed.
     */
    private void saveListState() {
        if(layoutManager == null) return;
    
        // store the position in persistent storage
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(index == -1) index = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                if(playlist != null) {
                   // Besides the list position, the playback state name and the current track
                   // index are stored. commit writes them synchronously before onPause returns.
                   editor.putString("playerState", playlist.playbackState.name());
                   editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
	/**
	 * Each tick sets the time text's visibility from the flag and then flips the flag, so while
	 * blinking the text alternates between shown and hidden. It does nothing before the time view
	 * has been looked up.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(timeView != null) {
				timeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// stops blinking the time text and leaves it visible
	private void stopTimeBlink() {
		// Stopping leaves the text visible whatever phase the blink was in, so a
		// paused-then-resumed track never keeps hidden time text.
		if(blinkHandler != null && timeView != null) {
			blinkHandler.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if(blinkHandler != null) blinkHandler.start();
	}

	/**
	 * The seek bar and time view are looked up lazily because onStop nulls them, and the views may
	 * not exist yet when a broadcast arrives.
	 */
	private void resetProgress() {
		if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}
   
	private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text can still be
        // saved and later restored.
        statusText = title;
        if(titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) titleView.setText(title);
	}
   
	private void setTimeText(String time) {
        if(timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if(timeView != null) timeView.setText(time);
	}
   
    private void updatePlaybackUi() {
        // Returns early unless the bound service is playing this activity's playlist, so another
        // station's playback never shows here.
        if(audioService == null) return;
        if(!isPlayingThisPlaylist()) return;
        if(audioService.hasTrack()) {
            // make sure the title is filled if we are connecting to an already playing audio service
            if(titleView == null) setTrackTitle(audioService.getNowPlayingText());
            // A position of -1 means the service has no position yet and is shown as 0:00.
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            // The one-second progress loop is started only while playing; progressRunnable keeps
            // reposting itself from then on.
            if(audioService.isPlaying() && timeView != null) {
               timeView.postDelayed(progressRunnable, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }   
    
    /**
     * On each run it reads the service position, updates the seek bar when present and the time
     * text, and reposts itself after 1000 ms only while the service is still playing. Once
     * playback stops or pauses, the loop ends until updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

      @Override
      public final void run() {
         if(audioService == null) return;

         if(seekBar != null) {
              int position = audioService.getPosition();
              if(position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
              } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
              }
              if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
              }
         } else {
              int position = audioService.getPosition();
              if(position != -1) {
                    setTimeText(TimeFormatter.format(position));
              } else {
                    setTimeText("0:00");
              }
              if(audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000L);
              }
         }
      }
        
    };

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when audio plays and the service is on this playlist; in
        // every other case the play button shows. GONE is used, so exactly one of the two takes
        // space.
        boolean showPause = playing && isPlayingThisPlaylist();

        // show either the play or the pause button
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }
    
    private void applyToolbarColors(int toolbarTextColor) {
        // White stands for no usable color from the caller, so the toolbar theme's text color is
        // resolved instead. A theme id of 0 means the attribute was not found, and the previous
        // controlColor is kept.
        if(toolbarTextColor == Color.WHITE) {
            // get the toolbar theme
            int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if(themeId != 0) {
               controlColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, themeId));
            }
        } else {
            controlColor = toolbarTextColor;
        }
        accentColor = controlColor;
        // The accent is looked up separately from the same theme, with controlColor passed as its
        // fallback, and stays equal to controlColor when the theme is not found.
        int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if(themeId != 0) {
           accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, themeId), controlColor);
        }
      
        // Play, pause and stop are tinted with SRC_IN so only the icon shapes take the color. The
        // title and time texts get the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
           imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
           imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(controlColor);
        }
      
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(controlColor);
        }
      
        imageView = (ImageView) findViewById(R.id.stop);
        if(imageView != null) {
           imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

   /**
    * Turns AudioService broadcasts into UI changes: the state decides which button shows and
    * whether the time blinks, position updates move the seek bar and time text, and now-playing
    * text and error messages go to the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!isPlayingThisPlaylist()) return;	// ignore messages that may be delayed or from a prior playlist
         if("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
            intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
            switch(AudioService.PlaybackState.valueOf(stateString)) {
            // While preparing, the pause button is shown early and the progress reset, so the UI
            // reacts before audio starts.
            case Preparing:
               if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
               updatePlayPauseButtons(true);
               stopTimeBlink();
               if(seekBar != null) seekBar.setProgress(0);
               setTimeText("0:00");
               break;
            // On stop the title is cleared, except when it already shows the no-track text, which
            // is left in place.
            case Stopped:
               resetProgress();
               updatePlayPauseButtons(false);
               stopTimeBlink();
               if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;
            case Playing:
               updatePlaybackUi();
               updatePlayPauseButtons(true);
               stopTimeBlink();
               break;
            // A paused track makes the time text blink until the state changes again.
            case Paused:
               updatePlayPauseButtons(false);
               startTimeBlink();
               break;
            default:
               break;
            }
            // Rows are redrawn after each state change so their playing or paused markers follow
            // the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
         }
         else if("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
            if(seekBar != null) {
               // The new position comes from the SEEK_POSITION extra, defaulting to 0 when it is
               // missing.
               int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            } else {
               int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         }
         else if("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
            // Empty or missing text becomes the no-track string. Real text that arrives while the
            // service is stopped is blanked, unless the title already shows no-track. For example,
            // with the service Stopped and the title "Song A", new text "Song B" leaves an empty
            // title.
            if(nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else {
                if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
            }
            setTrackTitle(nowPlayingText);
         }
         else if("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
             // Playback errors replace the track title; a broadcast without a message changes
             // nothing.
             String errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
             if(errorMessage != null) setTrackTitle(errorMessage);
         }
      }
   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
   
    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the activity's
     * playlist, takes the saved shuffle and repeat modes, is offered to the service and shown in
     * the list. A missing saved list falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restartPlay;
            if("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old playlist. It is true when the service has no list or holds the
                // same one.
                restartPlay = audioService != null &&
                   (audioService.getPlaylist() == null ||
                   audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved repeat and shuffle choices override whatever modes were stored with
                // the loaded list. A missing repeat preference means OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio97151_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Offered to the service first, then shown (refreshPlaylistAdapter may start
                    // auto-play), then saved back so the file holds the applied modes.
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // When restartPlay holds, the list is handed to the service outright, even
                    // where applyPlaylistToService returned early.
                    if(restartPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The blink is restarted when this playlist is paused, since the receiver can
                    // run after the state broadcasts were missed.
                    updatePlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the track list is rebuilt by expanding the resources.
                expandPlaylist();
            } else if("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                restartPlay = audioService != null &&
                   (audioService.getPlaylist() == null ||
                   audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio97151_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    if(restartPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress animation is stopped even when no expanded playlist was found.
                stopProgressAnimation();
            } else if("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The STATUS extra is parsed by name; only ERROR_EXPANDING needs handling
                    // here, which ends the progress animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                    case ERROR_EXPANDING:
                        stopProgressAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Background pass that brings the cache service's records for every playlist row in line with
     * the files on disk and with the current playback. It returns a Boolean telling onPostExecute
     * whether any row changed and the list must be redrawn. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97151 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doRefresh = false;
            // The pass needs both a playlist and a bound cache service; otherwise it returns false
            // and nothing is redrawn.
            if(activity.playlist != null && activity.audioCacheService != null) {
                // get the current cache and download allowed status
                boolean cacheAllowed = NetworkState.isCacheEnabled();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                AudioItem currentItem;
                String url;
                CacheItem.CacheState state;
                if(activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used instead of the
                    // service's item when matching rows below.
                    currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    // traverse the playlist
                    int itemCount = activity.playlist.size();
                    boolean isPlayingCurrentItem;
                    // isCancelled is checked before each row, so the cancel from onStop stops the
                    // pass between rows.
                    for(int count = 0; count < itemCount && !isCancelled(); ++count) {
                        AudioItem item = activity.playlist.getItem(count);
                        if(item == null) continue;
                        url = item.uri;
                        isPlayingCurrentItem = item.isSameAs(currentItem);
                        // Only rows the cache service already knows are checked against the disk;
                        // the others can still get a playback state below.
                        if(activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem;
                            cacheItem = activity.audioCacheService.getCacheItem(url);
                            boolean cacheOk;
                            // A kept entry stays kept only while caching is enabled and its file
                            // exists; otherwise the keep flag is cleared.
                            if(cacheItem.keep) {
                                cacheOk = cacheAllowed && activity.isCachedFileOk(cacheItem.fileName);
                                if(!cacheOk) {
                                    activity.audioCacheService.setItemKeep(url, false);
                                    doRefresh = true;
                                }
                            } else {
                                // A downloaded but not yet kept entry is promoted to kept when its
                                // file is valid, or reset to NONE when it is not. Either change
                                // needs a redraw.
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheOk = cacheAllowed && activity.isCachedFileOk(cacheItem.fileName);
                                    if(cacheOk) {
                                        activity.audioCacheService.setItemKeep(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    doRefresh = true;
                                }
                            }
                            state = cacheItem.state;
                            // Queued rows start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream.
                            if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if(item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A row marked as playing or streaming that is not the service's
                                // current item of this playlist is set to STOPPED.
                                if(!playingThisPlaylist || !isPlayingCurrentItem) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }
                        }
                        // adjust the item state if the track is playing, streaming, or paused
                        if(playingThisPlaylist && isPlayingCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                doRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                doRefresh = true;
                            }
                        }
                    }
                } else {
                    // no audio service, so only check the cached files
                    int itemCount = activity.playlist.size();
                    boolean cacheOk;
                    for(int count = 0; count < itemCount && !isCancelled(); ++count) {
                        AudioItem item = activity.playlist.getItem(count);
                        if(item == null) continue;
                        url = item.uri;
                        if(!activity.audioCacheService.containsItem(url)) continue;
                        CacheItem cacheItem;
                        cacheItem = activity.audioCacheService.getCacheItem(url);
                        if(cacheItem.keep) {
                            cacheOk = cacheAllowed && activity.isCachedFileOk(cacheItem.fileName);
                            if(!cacheOk) {
                                activity.audioCacheService.setItemKeep(url, false);
                                doRefresh = true;
                            }
                        } else {
                            if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                cacheOk = cacheAllowed && activity.isCachedFileOk(cacheItem.fileName);
                                if(cacheOk) {
                                    activity.audioCacheService.setItemKeep(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                doRefresh = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService test = activity.audioCacheService;
            }
            // The result is boxed as a Boolean for the raw AsyncTask and unboxed in onPostExecute.
            return doRefresh;
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            boolean bList = (Boolean) result;
            // The list is redrawn only when the pass changed something and was not cancelled, and
            // only when a list view still exists.
            if(!isCancelled() && bList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    // true if the cache service knows the file and it exists
    private boolean isCachedFileOk(String filename) {
        // A null or empty file name, or no bound cache service, counts as not cached. Otherwise
        // the file is looked up inside the service's cache directory.
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getCacheDirectory(), filename).exists();
    }
   
    /** Returns true unless the url is the one whose info could not be read last time.
     */
    private boolean isDifferentFromLastBad(String url) {
        // A null URL returns false. With lastBadHtml null, any non-null URL returns true.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onClick(View view) {
        if(view == null) return;
        int id = view.getId();
        // Play hands this playlist to the service and resumes from the playlist's current index,
        // or 0 when there is no playlist.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // When the service plays this playlist, prev and next are sent to it. Otherwise only
            // the local current index moves and rows are redrawn, without starting playback.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles to SEQUENTIAL, and the choice is saved and
            // confirmed with a toast.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF. Each tap moves OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; an id of -1 means the
        // item did not come from a row and goes to the superclass.
        int index = item.getItemId();
        if(index == -1) return super.onContextItemSelected(item);
        switch(item.getGroupId()) {
            // Groups 1 to 3 share one flow: permission to write system settings is needed first,
            // then storage permission, then the ringtone is set. When settings are not writable,
            // the request is parked and resumed from onActivityResult.
            case 1:
				// Ringtone
                if(ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
                }
                break;
            case 2:
				// Notification Sound
                if(notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
                }
                break;
            case 3:
				// Alarm Sound
                if(alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
                }
                break;
            // Sharing builds a plain-text ACTION_SEND from the row's description, falling back to
            // the station name.
            case 4: {
                // Share
                if(shareAllowed) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if(playlistItem != null) {
                           String message = describeItem(playlistItem);
                           if(message.length() == 0) {
                               message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                           }
                           intent = new Intent(Intent.ACTION_SEND);
                           intent.setType("text/plain");
                           intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)  {
                        startActivity(intent);
                    }
                }
                }
                break;
            // The info fetch itself starts in onPrepareDialog(3), which reads pendingAudioItem;
            // this branch only records the item and opens the progress dialog.
            case 6:
                if(playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if(playlistItem != null) {
                        pendingAudioItem = playlistItem;
                        showDialog(3);	// progress dialog
                    }
                }
                break;
            // Queues the file for download with a pending play request attached, so playback can
            // start once the file is ready. Each PendingIntent gets a fresh request code from
            // IdGenerator, so it does not replace an earlier one that differs only in its extras.
            case 11: // download now and play
               if(playlist != null) {
                   AudioItem playlistItem = playlist.getItem(index);
                   if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                       int playIntentId = IdGenerator.next();

                       Playlist currentPlaylist = playlist;
                       String playingTrackName = playlistItem.title;

                       Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);
                       playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
                       playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                       if(currentPlaylist != null) {
                           playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", currentPlaylist.id);
                       }
                       playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97151_PlaylistManager.getActionPrefix());
                       if(playingTrackName != null && !playingTrackName.isEmpty()) {
                           playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", playingTrackName);
                       }

                       // A pending load request for the saved playlist file goes along with the
                       // play request.
                       Intent playlistManagerIntent = Radio97151_PlaylistManager.createLoadIntent(this, "Radio97151_playlist.json");
                       PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0);
                       playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                       PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                       if(playPendingIntent != null) {
                           // A bound cache service receives the pending play request directly;
                           // otherwise a DOWNLOAD intent with AUTOPLAY set carries it to the
                           // service.
                           if(audioCacheService != null) {
                               audioCacheService.startDownload(playlistItem.uri, false, true, playPendingIntent);
                           } else {
                               Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                               intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", playlistItem.uri);
                               intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                               intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                               startService(intent);
                           }
                           buildAnalyticsEventName();
                           getActivityTitleForAnalytics();
                       } else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                       }
                   }
               }
               break;
            // Downloads the file without auto-play, through the bound service when there is one,
            // or otherwise through a DOWNLOAD intent.
            case 12: // cache
               if(playlist != null) {
                   AudioItem playlistItem = playlist.getItem(index);
                   if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                       if(audioCacheService != null) {
                           audioCacheService.downloadFile(playlistItem.uri);
                       } else {
                           Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", playlistItem.uri);            
                           intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                           startService(intent);
                       }
                   }
               }
               break;
            case 13: // Stop Caching
               // Cancelling needs a bound cache service; when there is none the selection does
               // nothing.
               if(playlist != null && audioCacheService != null) {
                   AudioItem playlistItem = playlist.getItem(index);
                   if(playlistItem != null) {
                       audioCacheService.cancelDownload(playlistItem.uri);
                   }
               }
               break;
            case 14: // stream
            case 15: // download-stream
               playTrack(index);
               buildAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;
            // Pause and stop act only when the row is the service's current track of this same
            // playlist, so another station's playback is never touched.
            case 16: // Pause
               if(audioService != null && playlist != null &&
                       playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio97151.this, audioService.getClass());
                    startService(intent);
               }
               break;
            case 17: // Stop
               if(audioService != null && playlist != null &&
                       playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio97151.this, audioService.getClass());
                    startService(intent);
               }
               break;         
            case 18: { // re-download
               boolean needRefresh = false;
               if(audioService != null && playlist != null) {
                   // When the row is playing, playback stops before its cache order is reset to 0;
                   // otherwise only the order is reset, which needs the cache service. The rows
                   // are redrawn when anything changed.
                   if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null) audioCacheService.setItemOrder(playlist.getUri(index), 0);
                        needRefresh = true;
                   } else if(audioCacheService != null) {
                       audioCacheService.setItemOrder(playlist.getUri(index), 0);
                       needRefresh = true;
                   }
                   if(needRefresh) {
                       RecyclerView.Adapter adapter = recyclerView.getAdapter();
                       if(adapter != null) adapter.notifyDataSetChanged();
                   }
               }
            }
               break;
            // Deletes through the bound cache service when there is one, or otherwise through a
            // DELETE intent to the cache service.
            case 19: // Delete File
               if(playlist != null) {
                   AudioItem playlistItem = playlist.getItem(index);
                   if(playlistItem != null) {
                       if(audioCacheService != null) {
                           audioCacheService.deleteCached(playlistItem.uri);
                       } else {
                           Intent intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", playlistItem.uri);            
                           startService(intent);
                       }
                   }
               }
               break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, including when a permission flag skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97151_activity_title);
		
		// note this is the ViewStub (a light-weight inflate-if-needed view)
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(-1);   // this leaves the id from the layout (NO_ID)
			View controls = musicControls.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space.
			if(controls == null) musicControls.setVisibility(View.GONE);
		}
		
		// All three buttons report to onClick. Prev, next and the shuffle and repeat indicators
		// are also handled there, but no listener is attached to them here.
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		if(stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);

        // recyclerView is used from here on; several handlers call getAdapter on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager 
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // The station id is looked up only while it is unset.
        if(stationIndex == -1) stationIndex = StationNames.getStationId(this); 
       
       boolean showingTrack = false;
       if(savedInstanceState != null) {
           showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
           showingTrackInfo = showingTrack;
           lastBadHtml = savedInstanceState.getString("LastBad7Html");
           pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
           // A fetch that was still running counts as showing track info, so the playlist load
           // below uses a max age of 0.
           if(pendingAudioItem != null) showingTrack = true;
           trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
           trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
           trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
           trackInfoYear = savedInstanceState.getString("TrackInfoYear");
           trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
           trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
           trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
           statusText = savedInstanceState.getString("StatusText");
           // The saved status text goes straight back into the title so it shows before the
           // service reconnects.
           if(statusText != null) setTrackTitle(statusText);
           progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
           needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
           playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }
       boolean fromNotification = false;
       Intent intent = getIntent();
       if(intent != null) {
           autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
           fromNotification = intent.getBooleanExtra("fromNotification", false);
       }
       // Auto-play is armed only on a fresh start that did not come from a notification. A
       // rotation, which has saved state, never restarts playback.
       autoPlayPending = savedInstanceState == null && !fromNotification;
       // When the manager is idle, an expandable list is loaded from its saved file (subject to a
       // max age) and any other list is built here from resources. When the manager is busy, only
       // the flags are recomputed and the result arrives through PlaylistManagerReceiver once
       // onStart registers it.
       if(!Radio97151_PlaylistManager.isLoadingOrExpanding(this)) {
            // assess whether the playlist needs to be expanded or not
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97151_track_types, R.array.Radio97151_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !showingTrack ? (24 * 60 * 60 * 1000) : 0);  // 24 hours unless the track info is shown
                startPlaylistLoad(maxAge);
            } else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
                pex.path = "Radio97151/radio_playlist_468308_504518_97151";
                pex = pex.fromResources(this,
                        R.array.Radio97151_track_files, R.array.Radio97151_track_titles, R.array.Radio97151_track_descriptions, R.array.Radio97151_track_types);
                pex.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pex.shuffleMode = getPlaylistMode();
                pex.repeatMode = Playlist.RepeatMode.OFF;
                pex.id = getClass().getName();
                // A list built here is shown at once. Auto-play waits for onServiceConnected when
                // the service is not bound yet.
                playlist = pex.build();
                    
                refreshPlaylistAdapter();
            }
       } else {
           if(savedInstanceState == null) {
               playlistExpandable = Playlist.isExpandable(this, R.array.Radio97151_track_types, R.array.Radio97151_track_files);
               // The refresh action is needed exactly when the list is expandable; on a recreation
               // both flags come from the saved state instead.
               needRefreshAction = playlistExpandable;
           }
           if(Radio97151_PlaylistManager.isExpanding(this)) startProgressAnimation();
       }

        //volume adjust using music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);        
        
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The current rotation is recorded for later comparison.
        if(display != null) displayRotation = display.getRotation();
        
        // apply toolbar colors
        applyToolbarColors(Color.WHITE);
    }
   
   /**
    * Parks the type and index, then asks the user. "Yes" opens the system screen for writing
    * settings for this package with request code 50, and onActivityResult picks the request up
    * from there.
    */
   private void requestWriteSettingsPermission(int type, int audioIndex) {
       pendingRequestCode = type;
       pendingRequestIndex = audioIndex;
       showConfirmDialog(getString(R.string.write_settings_permission_request),
           new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                   switch(id) {
                   case DialogInterface.BUTTON_POSITIVE :
                       Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                       intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                       startActivityForResult(intent, 50);
                       break;
                   case DialogInterface.BUTTON_NEGATIVE :
                   default :
                     pendingRequestCode = -1;
                     pendingRequestIndex = -1;
                     break;
               }
           }
       },
       new DialogInterface.OnCancelListener() {
           @Override
           public void onCancel(DialogInterface dialog) {
             pendingRequestCode = -1;
             pendingRequestIndex = -1;
           }
       });
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
       if(requestCode == 50) {
           // The result code is not consulted; whether writing is now allowed is checked directly.
           // A granted request then goes on to the storage permission step.
           if(canWriteSettings()) {
               // if we have a pending type, set the ringtone as requested
               if(pendingRequestCode != -1 && pendingRequestIndex != -1) {
                   setRingtoneWithPermission(pendingRequestCode, pendingRequestIndex);
               }
           } else {
               pendingRequestCode = -1;
               pendingRequestIndex = -1;
           }
       }
       super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
       super.onBackPressed();
   }
   
   private boolean canWriteSettings() {
       boolean status;
       // Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
       if(Build.VERSION.SDK_INT >= 23) {
           status = Settings.System.canWrite(this);
       } else {
           status = true;
       }
       return status;
   }

   /**
    * Expanding the refresh item's action view shows the progress. When the menu does not exist
    * yet, only the flag is set, and onCreateOptionsMenu starts the animation later.
    */
   private void startProgressAnimation() {
       if(refreshMenuItem != null) {
           android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
           progressAnimating = false;
       } else {
           // the menu is not ready yet; start when it is created
           progressAnimating = true;
       }
   }

   private void stopProgressAnimation() {
       if(refreshMenuItem != null) {
           android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
       }
       // The flag is cleared even with no menu item, so a deferred start is not replayed.
       progressAnimating = false;
   }
   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
        // The share item is forced into the toolbar with a share icon, or removed when sharing is
        // turned off.
        if(shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
		// The refresh item is kept only for expandable playlists, and a start deferred by
		// startProgressAnimation is replayed now that the item exists.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressAnimating) startProgressAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
            // The go-to-current-track item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
		case R.id.refresh:
			// The scroll position is saved first so the rebuilt list reopens at the same place.
			saveListState();
			expandPlaylist();
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
			handled = true;
			break;
        // The repeat items count as handled only when a playlist exists; otherwise the selection
        // goes on to the superclass.
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;            
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share: {
            String message = "";
            // The message prefers the service's now-playing text plus a shareable URI, then the
            // local current item, then the station name. For example, now-playing title T with
            // shareable URI U gives the listening_to text for T, followed by a space and U.
            if(audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if(audioItem != null && audioItem.hasShareableUri()) {
                    if(message.length() > 0) message += " ";
                    message += audioItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
               message = describeItem(playlist.getCurrentItem());
            }
            if(message.length() == 0) {
                // use the station name
                message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }
           Intent intent = new Intent(Intent.ACTION_SEND);
           intent.setType("text/plain");
           intent.putExtra(Intent.EXTRA_TEXT, message);
           startActivity(intent);
           handled = true;
           break;
        }
        // The shuffle items leave handled false, so the superclass also sees them after the mode
        // changes.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
		case R.id.stop: {
	        if(audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
	        }
	        handled = true;
	        break;
		}
		default:
			break;
		}
        return handled || super.onOptionsItemSelected(item);
	}
   
    /**
     * The local list and the service's list are separate objects, so both are updated before the
     * choice is saved. The toast shows only when a description is given; the menu items pass null
     * and stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
        if(playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(description != null && description.length() > 0) showStatusToast(description);
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        // Repeat mode goes to the service through its setter and to the local list directly, and
        // is then saved.
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(description != null && description.length() > 0) showStatusToast(description);
    }
	
	///////////////////////////////////////
	// Dialog stuff
   
	@Override
    protected Dialog onCreateDialog(int id) {
		// Uses the legacy managed-dialog calls: onCreateDialog builds a dialog once per id, and
		// onPrepareDialog fills it each time showDialog is called.
		Dialog dialog = null;
		switch(id) {
		case 2:
			// Show the track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Both OK and cancel clear the flag, so onSaveInstanceState stops
						// recording the dialog as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
	        // progress dialog, dismissed with its task if the user cancels it
	        dialog = new ProgressDialog(this);
	        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
	        ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                       // Cancelling only acts when a task is running. removeDialog discards the
                       // dialog, so the next showDialog(3) builds a new one and onPrepareDialog
                       // starts a new fetch.
                       if(pendingTrackInfoTask != null) {
                           pendingTrackInfoTask.cancel(true);
                           pendingTrackInfoTask = null;
                           pendingAudioItem = null;
                           removeDialog(3);
                       }
                    }
            });
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
   
   /**
    * Yes and no share one listener, which tells them apart by the button id it receives.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
       new android.support.v7.app.AlertDialog.Builder(this)
           .setMessage(message)
           .setPositiveButton(android.R.string.yes, listener)
           .setNegativeButton(android.R.string.no, listener)
           .setOnCancelListener(cancelListener)
           .create()
           .show();
   }

   ///////////////////////////////////////
   // Menu stuff
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {      
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch(id) {
      // Each optional section (artist, album, year, shoutcast status, description) has its
      // heading, separator and text shown only when its string is non-empty, and hidden with GONE
      // otherwise. An empty title is replaced by the no-title string.
      case 2:
         // Update the track info dialog
         if(showingTrackInfo) {
            if(trackInfoView != null) {
               // Title
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if(titleText != null) {
                  titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                		  trackInfoTitle : getString(R.string.track_has_no_title));
               }
               // Artist
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
               } else {
					if(artistHeading != null) artistHeading.setVisibility(View.GONE);
					if(artistLine != null) artistLine.setVisibility(View.GONE);
					if(artistText != null) artistText.setVisibility(View.GONE);
               }
               // Album
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
               } else {
					if(albumHeading != null) albumHeading.setVisibility(View.GONE);
					if(albumLine != null) albumLine.setVisibility(View.GONE);
					if(albumText != null) albumText.setVisibility(View.GONE);
               }
               // Year
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if(trackInfoYear != null && trackInfoYear.length() > 0) {
                  if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                  if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                  if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
               } else {
                  if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                  if(yearLine != null) yearLine.setVisibility(View.GONE);
                  if(yearText != null) yearText.setVisibility(View.GONE);
               }
               // Shoutcast
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                  if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                  if(shoutcastText != null) {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                  if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                  if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
               }
               // Description
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
               if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                  if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                  if(descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);
                     // The scroll is restored in a posted runnable so the description is laid out
                     // before scrollTo runs.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if(scrollView != null) {
	                     scrollView.post(new Runnable() {
	                            @Override
	                            public void run() {
	                                scrollView.scrollTo(0, trackInfoScrollY);
	                            }
	                      });
                     }
                  }
               } else {
                  if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                  if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                  if(descriptionText != null) descriptionText.setVisibility(View.GONE);
               }
            }
         }
         break;
      // Preparing the progress dialog is what starts the info fetch for pendingAudioItem.
      case 3:
         final AudioItem item = pendingAudioItem;
         if(item != null) {
             // live streams get their info from the stream server
             if(item.type.isLiveStream()) {
                 // A live stream whose URL matches lastBadHtml is not queried again; empty info is
                 // shown at once instead.
                 if(isDifferentFromLastBad(item.uri)) {
                     pendingAudioItem = item;
                     StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio97151$15(this, item));
                     // Each task is stored in pendingTrackInfoTask so that cancelling the progress
                     // dialog or onDestroy can stop it.
                     pendingTrackInfoTask = streamTask;
                     streamTask.execute(item.uri);
                 } else {
                     showTrackInfo(item, TrackInfo.empty());
                 }
             } else {
                 pendingAudioItem = item;
                 MetadataCallback listener = new Radio97151$16(this, item);

                 if(item.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(listener);
                     pendingTrackInfoTask = assetTask;
                     try {
                         String assetFilename = item.uri;
                         String assetFolder = playlist != null ? playlist.folder : null;
                         // Asset names are relative to the playlist folder when one is set. For
                         // example, folder "f" and URI "a.mp3" give "f/a.mp3".
                         if(assetFolder != null && !"".equals(assetFolder)) {
                             assetFilename = assetFolder + "/" + assetFilename;
                         }
                         AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                         assetTask.execute(afd);
                     } catch (IOException e) {
                         e.printStackTrace();
                         pendingTrackInfoTask = null;
                         pendingAudioItem = null;
                         if(handler != null) {
                             handler.post(new Radio97151$17(this, item));
                         }
                     }
                 } else {
                     // Items that are neither live streams nor assets are read with StreamInfoTask
                     // from their URI.
                     StreamInfoTask streamTask = new StreamInfoTask(listener);
                     pendingTrackInfoTask = streamTask;
                     streamTask.execute(item.uri);
                 }
             }
         } else {
             // Without a pending item there is nothing to fetch, so the progress dialog is removed
             // again at once and a toast says the info could not be had.
             if(handler != null) {
                 handler.post(new Radio97151$18(this));
             }
         }
         break;
      default:
         break;
      }
   }

   void showTrackInfo(final AudioItem track, final TrackInfo shoutcastInfo) {
       // The pending fields are cleared right away, and the dialog changes are posted to the
       // handler so they run on the UI thread.
       pendingTrackInfoTask = null;
       pendingAudioItem = null;
       if(handler != null) {
           handler.post(new Runnable() {
               @Override
               public void run() {
                   removeDialog(3);	// progress dialog
                   fillTrackInfo(track, shoutcastInfo);
                   // New info always starts at the top of the scroll view.
                   trackInfoScrollY = 0;
                   showingTrackInfo = true;
                   showDialog(2);	// track-info dialog
                   isDifferentFromLastBad(track.uri);
               }
           });
       }
   }
   
   private void fillTrackInfo(AudioItem item, TrackInfo shoutcastInfo) {
       // The second test is a reference comparison with the object TrackInfo.empty() returns. Null
       // or that object gives just the item title and no status section.
       if(shoutcastInfo != null && shoutcastInfo != TrackInfo.empty()) {
           String newline = System.getProperty("line.separator");
           trackInfoTitle = item.title;
           if(shoutcastInfo.getSongTitle().length() > 0) {
               // The stream's song title goes under the item title after a blank line.
               trackInfoTitle += newline + newline + shoutcastInfo.getSongTitle();
           }
           // A non-zero status reads as online. The listener counts and the bitrate follow on
           // separate lines.
           trackInfoShoutcast =
                   getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                   getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                   getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                   getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                   getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
       } else {
           trackInfoTitle = item.title;
           trackInfoShoutcast = "";
       }
       // Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
       trackInfoArtist = "";
       trackInfoAlbum = "";
       trackInfoYear = "";
       trackInfoDescription = item.description;
   }
   
   /**
    * Builds "title (artist, album, year)", leaving out empty parts and their commas, then appends
    * the URI after a space when it is shareable. For example, title "T" with only album "B" and
    * year "Y" gives "T (B, Y)". An item without a title is described by its URI alone, and the
    * result is always wrapped in the listening_to string.
    */
   private String describeItem(AudioItem audioItem) {
      String message = "";
      if(audioItem != null) {
         String title = audioItem.title;
         if(title != null && title.length() > 0) {
            String part2a = audioItem.artist;
            String part2b = audioItem.album;
            String part2c = audioItem.year;
            boolean part2aFilled = part2a != null && part2a.length() > 0;
            boolean part2bFilled = part2b != null && part2b.length() > 0;
            boolean part2cFilled = part2c != null && part2c.length() > 0;
            if(part2aFilled || part2bFilled || part2cFilled) {
               title += " (";
               if(part2aFilled) {
                  title += part2a;
                  if(part2bFilled) {
                     title += ", " + part2b;
                  }
                  if(part2cFilled) {
                     title += ", " + part2c;
                  }
               } else if(part2bFilled) {
                  title += part2b;
                  if(part2cFilled) {
                     title += ", " + part2c;
                  }
               } else if(part2cFilled) {
                  title += part2c;
               }
               title += ")";
            }
            if(!audioItem.hasShareableUri()) {
               message = title;
            } else {
               if(title.length() > 0) message += title + " ";
               message += audioItem.uri;
            }
         } else {
            String url = audioItem.uri;
            if(url != null && url.length() > 0) {
               message = audioItem.uri;
            }
         }
      }
      return getString(R.string.listening_to, message);
   }

    /**
     * Shows the message in a reused toast.
     * @param message
     */
    private void showStatusToast(String message) {
        // Empty messages are ignored. The single toast is created once and then only has its text
        // replaced.
        if(message != null && message.length() > 0) {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
   
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
       boolean permissionOk;
       // Codes 1 to 3 come from setRingtoneWithPermission. The request counts as granted only when
       // the first result is PERMISSION_GRANTED, so an empty result array, which the system sends
       // for an interrupted request, counts as denied.
       switch(requestCode) {
       case 1:   // ringtone:
           permissionOk = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
           if(permissionOk) {
               setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
           }
           break;
       case 2:   // notification
           permissionOk = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
           if(permissionOk) {
               setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
           }
           break;
       case 3:   // alarm
           permissionOk = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
           if(permissionOk) {
               setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
           }
           break;
       default:
           super.onRequestPermissionsResult(requestCode, permissions, grantResults);
           break;
       }
       // The pending pair is cleared for every request code, granted or not.
       pendingRequestCode = -1;
       pendingRequestIndex = -1;
   }

   @Override
   protected void onRestart() {
       super.onRestart();
       // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
       // expand; a SAVED status reloads the file if it is at most 86,400,000 ms (24 hours) old.
       if(playlistExpandable) {
           AdHelper.refresh();
           PlaylistStatus status = Radio97151_PlaylistManager.getStatus(this);
           if(status == PlaylistStatus.EXPANDED) {
               expandPlaylist();
               return;
           }
           if(status == PlaylistStatus.SAVED) {
               startPlaylistLoad(86400000L);
           }
       }
   }

   @Override
   public void onDestroy() {
       // The running info task is cancelled and the service reference dropped, so no callback
       // reaches this destroyed activity through them.
       if(pendingTrackInfoTask != null) {
           pendingTrackInfoTask.cancel(true);
           pendingTrackInfoTask = null;
       }
       pendingAudioItem = null;
       audioService = null;
       super.onDestroy();
   }
   
   @Override
   public void onPause() {
       super.onPause();
       // The scroll position and playback state are saved each time the activity leaves the
       // foreground.
       saveListState();
       retainingInstance = false;
   }
      
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
       super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   public void onResume() {
       super.onResume();
   }
   
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
       super.onSaveInstanceState(savedInstanceState);
       // save the track-info job
       if(pendingAudioItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
       savedInstanceState.putString("LastBad7Html", lastBadHtml);
       savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
       // The scroll offset is read from the live view only while the dialog shows; otherwise the
       // last stored value is kept.
       if(showingTrackInfo) {
           if(trackInfoView != null) {
              View scrollView = trackInfoView.findViewById(R.id.scrollview);
              if(scrollView != null) {
                 trackInfoScrollY = scrollView.getScrollY();
                 savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
              }
           }
       }
       savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
       savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
       savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
       savedInstanceState.putString("TrackInfoYear", trackInfoYear);
       savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
       savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
       savedInstanceState.putBoolean("StartProgressWhenActionReady", progressAnimating);
       savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
       savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
       savedInstanceState.putString("StatusText", statusText);
   }

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The bind is skipped while one is bound or in flight. The START intent and player type 3
		// match what playTrack and onClick send later.
		if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
		    Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this,
               	AudioService.class);
		    intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
	        bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);	// this binds to it, so we can communicate with it
		}
		if(!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// onStop does not unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // create and register the broadcast receivers for the service callbacks
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

		// This returns early until the service connects; onServiceConnected repeats it.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when expandable and when the manager is not already saving or
		// expanding it.
		if(playlistExpandable && !Radio97151_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
				
		// Both binding flags are reset, so the next onStart binds again.
		if(serviceBound) {
			unbindService(playbackServiceConnection);
			serviceBound = false;
            serviceBinding = false;
		}
		if(cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
       
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
       
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
		// When we return to this view, the old title and seek bar View objects will no longer be available
		titleView = null;
		seekBar = null;
		// The animation is stopped because the menu item's state does not carry over once the
		// activity is stopped.
		stopProgressAnimation();
		
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private ServiceConnection playbackServiceConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceRef reference. From here on
            // the UI can query it directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // When reconnecting to a paused track of this playlist, the time starts blinking right
            // away.
            if(audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            
	        // When the service already holds the same non-empty playlist, the activity adopts that
	        // object, so both share one list and one current index. When the service holds no list
	        // or an empty one, this activity's list is handed over instead.
	        if(playlist != null && audioService != null) {
	            Playlist serviceList = audioService.getPlaylist();
	            if(serviceList != null && serviceList.size() != 0) {
                    if(playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(serviceList);
                    }
	            } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
	            }
                // Auto-play uses the same rule as refreshPlaylistAdapter: start only when the
                // service is stopped, or paused on a different list. Whichever of the two runs
                // with both pieces ready consumes the flags.
                boolean mayAutoPlay = audioService.isStopped() ||
                   (audioService.isPaused() && !playlist.isSamePlaylist(serviceList));
                if(autoPlayTrack >= 0) {
                  if(mayAutoPlay) playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
	        }
	    }
	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
	    }
	};

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is pointed at the shared "audio_cache.dat" file, and this
            // station's older per-station cache file is merged into it and deleted. A sync pass
            // then starts.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            // merge any old individual cache files
            audioCacheService.mergeAndDelete("Radio97151_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio97151.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only cacheBound and cacheLoader are cleared; audioCacheService keeps its reference.
            cacheLoader = null;
        }
    };
	
	/**
	 * Asks the manager to load the saved playlist file when it is no older than maxAgeMillis. The
	 * reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
	 * the list instead.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
	      Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97151.PlaylistManager.action.LOAD", null, this,
	                         Radio97151_PlaylistManager.class);
	      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", "Radio97151_playlist.json");
	      intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	   
	      startService(intent);
	}
	
}
