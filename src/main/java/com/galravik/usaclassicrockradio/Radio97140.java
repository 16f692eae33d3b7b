/*
 * Shows a station's track list and drives playback through a bound audio service, keeping the play
 * and pause buttons, track title and elapsed-time label in step with that service's broadcasts.
 * onStart binds the audio and cache services and registers three local broadcast receivers; onStop
 * saves, unbinds and unregisters them, so broadcasts reach this screen only while it is started.
 * An expandable playlist is loaded or rebuilt by a playlist-manager service that answers with
 * broadcasts, and the receiver then installs the result here and hands it to the audio service. A
 * fixed playlist is built at once from resource arrays. Repeat and shuffle choices live in shared
 * preferences and are copied onto both the local and the service playlist, and each row's context
 * menu leads to track info, sound settings behind permission prompts, sharing and cache actions.
 */
package com.galravik.usaclassicrockradio;

import android.media.AudioManager;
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
import android.graphics.PorterDuff;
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

import com.galravik.usaclassicrockradio.AudioService.PlaybackState;
import com.galravik.usaclassicrockradio.CacheItem.CacheState;
import com.galravik.usaclassicrockradio.Playlist.RepeatMode;
import com.galravik.usaclassicrockradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener, so adapter row taps come
 * back to onItemClick and onCreateItemContextMenu, and the play, pause and stop buttons come back
 * to onClick.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class Radio97140 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }else if ("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    // Turns audio-service broadcasts into UI updates for this screen, and is registered only
    // between onStart and onStop.
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Every broadcast is dropped unless the service holds the same list as this activity,
            // so playback started from another screen never moves these controls or this title.
            if (isPlayingThisPlaylist() == false) {
            	return;
            }
            
            if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
            	// valueOf throws when the STATE extra is missing or names no PlaybackState
            	// constant, so every STATE_CHANGED sender must include a valid state name.
            	PlaybackState state = PlaybackState.valueOf(intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE"));
            	intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 0);
            	switch (state) {
            	// While a track prepares, the title is refreshed from the service, pause is shown,
            	// blinking stops with the time label forced visible, and the seek bar and time
            	// restart at zero.
            	case Preparing:
            		if (audioService != null) {
            			setTrackTitle(audioService.getNowPlayingText());
            		}
            		updatePlayPauseButtons(true);
            		if (blinker != null) {
                        TextView currentView = timeCurrentView;
                        if (currentView != null) {
                            blinker.stop();
                            currentView.setVisibility(View.VISIBLE);
                        }
            		}
            		if (seekBar != null) {
            			seekBar.setProgress(0);
            		}
            		setTimeText("0:00");
            		break;
            	// Playing refreshes title, time and buttons through updateNowPlayingUi, which also
            	// starts the once-a-second progress polling, and stops any blinking left over from
            	// a pause.
            	case Playing:
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
            		if (blinker != null) {
                        TextView currentView = timeCurrentView;
                        if (currentView != null) {
                            blinker.stop();
                            currentView.setVisibility(View.VISIBLE);
                        }
            		}
            		break;
            	// Paused is the only state that starts the blink timer; every other state stops it
            	// and forces the label visible, since the timer may have left it invisible
            	// mid-blink.
            	case Paused:
            		updatePlayPauseButtons(false);
            		if (blinker != null) {
            			blinker.start();
            		}
            		break;
            	case Stopped:
            		// onStop clears the seekBar field, so it is looked up again here; a layout
            		// without a seek bar leaves it null and only the time text is reset.
            		if (seekBar == null) {
            			seekBar = (SeekBar) findViewById(R.id.seekbar);
            		}
            		if (seekBar != null) {
            			seekBar.setProgress(0);
            		}
            		setTimeText("0:00");
            		updatePlayPauseButtons(false);
            		if (blinker != null) {
            			TextView currentView = timeCurrentView;
            			if (currentView != null) {
            				blinker.stop();
            				currentView.setVisibility(View.VISIBLE);
            			}
            		}
                    // A stopped player clears the title, except when the title already shows the
                    // no-track message, which is kept so the screen still says there is no track.
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        setTrackTitle("");
                    }
            		break;
            	default:
            		break;
            	}
            	// Rows are rebound after every state change so each row can be redrawn against the
            	// service's new state.
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            }else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
                	// A missing SEEK_POSITION extra reads as 0; the value moves the seek bar and
                	// is formatted for the label, or only updates the label when there is no seek
                	// bar.
                	int seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(seekPosition);
                	setTimeText(TimeFormatter.format(seekPosition));
            	}else {
                	int seekPosition = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
                	setTimeText(TimeFormatter.format(seekPosition));
            	}
            }else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String status = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
            	// An empty or missing text becomes the no-track message. Otherwise, when the
            	// service is stopped and the title isn't already the no-track message, the text is
            	// replaced by an empty string so a stopped player shows no stale title.
            	if (status == null || status.length() == 0) {
            		status = getString(R.string.no_track);
            	}else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        status = "";
                    }
            	}
            	setTrackTitle(status);
            }else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
            }else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
            	// Error messages are shown in the title slot; a missing message leaves the title
            	// unchanged.
            	String errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
            		setTrackTitle(errorMessage);
            	}
            }
		}
    }

    // Reacts to the playlist-manager service: a loaded or expanded playlist replaces the current
    // one, a failed load triggers a rebuild from resources, and an expansion error stops the
    // refresh spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlayingThis is worked out against the old playlist before it is replaced; it
                // stays true when the service holds no playlist at all, so the new list is then
                // handed to the service.
                boolean wasPlayingThis = true;
                if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false)) {
                    wasPlayingThis = false;
                }
                // Repeat comes from the saved REPEAT_MODE preference and shuffle from
                // getPlaylistMode, whatever the saved file held. The result is saved straight back.
                SharedPreferences prefs = getPlayerPreferences();
                String savedRepeat = (prefs != null ? prefs.getString(PREFS_KEY_REPEAT_MODE, null) : null);
                RepeatMode repeatMode = (savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF);
                ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the loaded list through its static current-playlist slot; a
                // null slot means there is nothing to install and the broadcast has no further
                // effect.
                Playlist cachedPlaylist = Radio97140_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the playlist field is replaced, so
                    // setCurrentPlaylistFromManager compares the service's list with the newly
                    // loaded one.
                    setCurrentPlaylistFromManager(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // No STATE_CHANGED broadcast follows a reload, so the blinker is restarted
                    // here when the service is still paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }else if ("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that finds no usable saved file falls back to rebuilding the playlist
                // from the resource arrays.
                expandPlaylist();
            }else if ("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except nothing is saved here, because expandPlaylist
                // already asks the manager to save after expanding, and the spinner stops even
                // when no playlist came back.
                boolean wasPlayingThis = true;
                if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false)) {
                    wasPlayingThis = false;
                }
                SharedPreferences prefs = getPlayerPreferences();
                String savedRepeat = (prefs != null ? prefs.getString(PREFS_KEY_REPEAT_MODE, null) : null);
                RepeatMode repeatMode = (savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF);
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist cachedPlaylist = Radio97140_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromManager(playlist);
                    refreshPlaylistAdapter();
                    if (wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }else if ("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }else if ("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on an unknown STATUS name; only ERROR_EXPANDING has a
                    // response, clearing the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
		}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Builds share text: the title, then whichever of artist, album and year are non-empty in
    // brackets, then the URI if the item reports it shareable, all wrapped in listening_to. For
    // example title "Song", artist "A" and year "1970" give "Song (A, 1970)" inside that template.
    // Without a title the bare URI is used, and with neither the template is filled with an empty
    // string.
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            listeningText = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String revision = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasRevision = (revision != null && revision.length() > 0);
            // Separators are placed only between present parts, so album "B" alone gives "(B)" and
            // artist plus year gives "(A, 1970)".
            if (hasArtist || hasAlbum || hasRevision) {
                listeningText += " (";
                if (hasArtist) {
                    listeningText += artist;
                    if (hasAlbum) {
                        listeningText += ", " + album;
                    }
                    if (hasRevision) {
                        listeningText += ", " + revision;
                    }
                }else if (hasAlbum) {
                    listeningText += album;
                    if (hasRevision) {
                        listeningText += ", " + revision;
                    }
                }else if (hasRevision) {
                    listeningText += revision;
                }
                listeningText += ")";
            }
            // The shareable URI follows the bracketed details after one space.
            if (audioItem.hasShareableUri()) {
                if (listeningText.length() > 0) {
                    listeningText += " ";
                }
                listeningText += audioItem.uri;
            }
        }else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            listeningText = audioItem.uri;
        }
        listeningText = getString(R.string.listening_to, listeningText); 
        
        return listeningText;
    }
    
    // Sets a row's track as a system sound once external-storage write permission is held. The
    // menu choice (1, 2 or 3) is stored in pendingPermissionRequest and the row index in
    // pendingRingtoneType so onRequestPermissionsResult can resume, and the choice doubles as the
    // permission request code.
    private void runWithStoragePermission(int ringtoneType, int itemNumber) {
        pendingPermissionRequest = ringtoneType;
        pendingRingtoneType = itemNumber;
        if (ContextCompat.checkSelfPermission(Radio97140.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a yes/no dialog comes first;
            // only yes starts the system request, while no or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio97140.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // default falls through to the negative case, so any button other than
                        // positive counts as a refusal.
                        switch (i) {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio97140.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }else {
                ActivityCompat.requestPermissions(Radio97140.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }else {
            // With permission already held the service starts at once; choice 3 becomes type 4
            // while 1 and 2 pass through, matching the 1, 2 and 4 that getRingtoneTypeName
            // accepts. The pending pair is cleared because no callback is awaited.
            switch (ringtoneType) {
            case 1:
                startSetRingtoneService(itemNumber, 1);
                break;
            case 2:
                startSetRingtoneService(itemNumber, 2);
                break;
            case 3:
                startSetRingtoneService(itemNumber, 4);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    // Asks the playlist manager to load the saved playlist file, passing the oldest file age in
    // milliseconds to accept; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    // broadcast. Callers pass 86400000, one day, or 0 while track info is shown or pending.
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.action.LOAD", null, Radio97140.this, Radio97140_PlaylistManager.class);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Called from the track-info task callbacks. It clears the in-flight task fields at once, then
    // posts the dialog work to the handler, which was created with the activity, so the dialogs
    // are touched on that thread.
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String statusText = "";
                    // info is compared by reference with what TrackInfo.empty() returns, so only
                    // null or that returned value counts as having no stream details.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty stream song title goes under the item title after a
                            // blank line, built from two platform line separators.
                            trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }else {
                            trackTitle = item.title;
                        }
                        // A non-zero status picks the online string; current and unique listeners
                        // share one line, then peak, maximum and bitrate each get their own,
                        // joined with the line separator.
                        statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    }else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = statusText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // and nothing lingers from an earlier track.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Each newly fetched info dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog after its first creation; onPrepareDialog fills
                    // it from these fields on every show.
                    showDialog(TRACKINFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // Both buttons share one click listener, which tells them apart by the button constant it
    // receives; the cancel listener covers back-press and touches outside.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    // Shows exactly one of play and pause. Pause appears only when playing is asked for and the
    // service holds this playlist, so another screen's playback leaves play showing here; buttons
    // are looked up lazily and skipped if the layout lacks them.
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true when the URI is non-null and differs from the last stream whose status page
    // failed; a null URI gives false. The volatile field is read once so the comparison uses one
    // value.
    private boolean differsFromLastBadHtml(String html) {
        final String lastHtml = lastBadHtml;
        boolean isDifferent = (html != null && html.equals(lastHtml) == false);
        return isDifferent;
    }
    
    // Used when the app may not yet change system settings. After yes, it opens the platform's
    // write-settings screen for this package with REQUEST_CODE_WRITE_SETTINGS_PERMISSION, and
    // onActivityResult resumes with the stored choice and row.
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
    	pendingPermissionRequest = ringtoneType;
    	pendingRingtoneType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                	final String writeSettings = "android.settings.action.MANAGE_WRITE_SETTINGS";
                    Intent writePermission = new Intent(writeSettings);
                    writePermission.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
                    Radio97140.this.startActivityForResult(writePermission, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    // Sets shuffle on the local playlist and on the service's playlist, which can be a different
    // object, then persists the mode name for getPlaylistMode to read back. commit writes
    // synchronously; a null or empty toast shows nothing.
    private void setPlaylistMode(ShuffleMode shuffle, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        final AudioService service = audioService;
        if (service != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffle;
            }
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_PLAYLIST_MODE, shuffle.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // Repeat goes to the service through its setRepeatMode, then onto the local playlist, then
    // into preferences under REPEAT_MODE, which the playlist receiver reapplies on every load or
    // expansion.
    private void setRepeatMode(RepeatMode repeat, String toast) {
        AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // True only with a bound cache service and a non-empty file name that exists in the service's
    // cache directory. CacheSyncTask calls it from its background thread.
    private boolean isCached(String path) {
        AudioCacheService cacheService = audioCacheService;
        boolean result = (cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCacheDirectory(), path).exists());
        return result;
    }
    
    // File name used by every load, expand and save request this activity sends to the playlist
    // manager, and by the reload intent built for download-then-play.
    private static final String PLAYLIST_FILENAME = "Radio97140_playlist.json";
	
    // Lower-casing "Radio" makes this always return "radio_event".
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // A single Toast is kept and its text replaced, so quick repeated mode changes update one
    // toast instead of queueing several.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
	// color -1 means take the text colour of the toolbar theme attribute; if that attribute
	// doesn't resolve, toolbarColor keeps its previous value. The accent colour derived against
	// toolbarColor goes to toolbarTextColor, while the icons, title and time label below are all
	// tinted with toolbarColor.
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int colorThemeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (colorThemeAttr != 0) {
				toolbarColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, colorThemeAttr));
			}
		}else {
			toolbarColor = color;
		}
		toolbarTextColor = toolbarColor;
		int contrastingThemeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (contrastingThemeAttr != 0) {
			toolbarTextColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, contrastingThemeAttr), toolbarColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps each icon's shape from its alpha and replaces its colours with the
			// tint.
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusText = (TextView) findViewById(R.id.track_title);
		if (statusText != null) {
			statusText.setTextColor(toolbarColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(toolbarColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}
    
    // Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
    // for type 1 only, telephony; each failure shows a long toast and stops. The type must be 1, 2
    // or 4, because the toasts call getRingtoneTypeName, which throws for anything else.
    private void startSetRingtoneService(int itemNumber, int ringtoneType) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemNumber)) {
                audioItem = playlist.getItem(itemNumber);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (hasTelephony() == false && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, its playlist folder and the sound type go to SetRingtoneService, whose
                // RINGTONE_SET or ERROR reply comes back as a local broadcast to
                // SetRingtoneReceiver.
                Intent intent = new Intent(Radio97140.this, SetRingtoneService.class);
                intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
	
	// The label is looked up on first use and the call does nothing if the layout lacks it.
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	// Moves the playlist's current index, hands the playlist to the service with autoplay off, and
	// sends a play command carrying TRACK_INDEX. The item is taken from the adapter, so an index
	// the adapter cannot supply plays nothing.
	private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null);
        if (audioItem != null) {
            if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 3;
    			audioService.setAutoPlay(false);
    			// startService delivers the play command even before binding; when not yet bound,
    			// binding with the same intent starts and onServiceConnected finishes the UI work.
    			Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio97140.this, audioService.getClass());
    			startIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", itemIndex);
        		startService(startIntent);
        		// Clearing the view reference makes the next updateNowPlayingUi look it up again
        		// and fetch the title from the service.
        		trackTitleView = null;
        		// serviceStarting stops onStart from binding a second time while this bind is
        		// still in flight.
        		if (serviceBound == false) {
        			serviceStarting = true;
        			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        		}else {
                    updateNowPlayingUi();
        		}
            }
        }
	}
	
	// statusText keeps the last title so it can be compared with the no-track message and saved
	// across recreation.
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
    // Maps sound type 1, 2 or 4 to its display name; any other value throws
    // IllegalArgumentException.
    private String getRingtoneTypeName(int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 4:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    // Installs an empty playlist description (path, automatic expansion, saved shuffle, repeat
    // OFF, this class name as id) as the manager's current playlist, then asks the manager to fill
    // it from the four resource arrays and save the file. PLAYLIST_EXPANDED later installs it here
    // with repeat replaced from preferences.
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97140_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio97140.this);
        expander.path = "Radio97140/radio_playlist_468308_504518_97140";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio97140_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97140_track_files);
        expandIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97140_track_titles);
        expandIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97140_track_descriptions);
        expandIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97140_track_types);
        expandIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        startRefreshAnimation();
    }
    
    // Creates the adapter on first use, passing this activity as row-click and context-menu
    // listener, or gives the existing adapter the new playlist, then scrolls to the saved row.
    // Returns early without a RecyclerView.
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
        if (adapter == null) {
            adapter = new PlaylistAdapter(Radio97140.this, Radio97140.this, Radio97140.this, playlist, R.layout.audio_list_row_radio97140);
            recyclerView.setAdapter(adapter);
        }else {
            adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // With a service present it may auto-play: a track index from the launch intent wins over
        // autoPlayOnStart, and either plays only when the service is stopped, or paused on another
        // playlist, so a pause on this list is never overridden.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && isSameAsServicePlaylist == false)) {
                        playTrackAt(autoPlayTrack);
                    }
                    // autoPlayTrack is consumed even when nothing started, so it is tried only
                    // once.
                    autoPlayTrack = -1;
                }else if (autoPlayOnStart) {
                    boolean isSameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && isSameAsServicePlaylist == false)) {
                        playTrackAt(0);
                    }
                }else {
                    return;
                }
                autoPlayOnStart = false;
            }
        }
    }

    // Hands a newly loaded playlist to the service while keeping the service's current track. When
    // the service's list is neither matched by the playlist field nor the same list as the new
    // one, it returns and the service keeps its own. With no service playlist the new one is
    // handed over unchanged.
    private void setCurrentPlaylistFromManager(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the playlist field, only its playback state is
                // copied below; otherwise the current track must be carried over by searching.
                if (servicePlaylist.matches((Object) playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    // The service list's index is trusted only if it is set and still points at
                    // the service's current item; otherwise the item is found in the new list by
                    // item, then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
                        // locate the service's current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }else {
                            index = -1;
                        }
                    }
                    // An item that can't be found leaves the index at -1, which isValidIndex
                    // rejects, so the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    // On connect it stores the service, refreshes title, time and buttons, and restarts blinking
    // when paused on this playlist. A non-empty service list that is the same list replaces the
    // local one so both share one object; an empty or absent one receives the local list. Pending
    // auto-play is then settled once.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            final AudioService finalService = audioService;
            serviceBound = true;
            updateNowPlayingUi();
            if (finalService != null && isPlayingThisPlaylist()) {
                if (finalService.getState() == PlaybackState.Paused) {
                    if (Radio97140.this.blinker != null) {
                        Radio97140.this.blinker.start();
                    }
                }
            }
            if (playlist != null && finalService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean isSameAsServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isSameAsServicePlaylist) {
                        playlist = servicePlaylist;
                        finalService.playerType = 3;
                        finalService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }else {
                	audioService.setPlaylist(playlist);
                	finalService.playerType = 3;
                    finalService.setAutoPlay(false);
                }
                // mayAutoPlay is computed once for both auto-play branches, which exclude each
                // other, with the intent's track index taking precedence over autoPlayOnStart.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && playlist.isSamePlaylist(servicePlaylist) == false);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    // Only once bound does the cache service load its shared index and this playlist's cache file.
    // The rows' cache entries are then brought in line with the files on disk.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            final AudioCacheService finalService = audioCacheService;
            // cacheBound is also set from bindService's return value in onStart; this sets it
            // again once the connection actually arrives.
            cacheBound = true;
            // Order matters: the shared index file is selected first, then the per-playlist file
            // is merged into it and deleted.
            finalService.setCurrentFile("audio_cache.dat");
            finalService.mergeAndDelete("Radio97140_cache.dat");
            // A fresh CacheSyncTask starts on each connection and onStop cancels it; activity is
            // set before execute because doInBackground reads it at once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio97140.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    // One preferences file with a fixed name, so repeat and shuffle choices are shared by every
    // screen that opens it, unlike getPreferences, which the platform keys to this activity and
    // which holds the list position.
    private SharedPreferences getPlayerPreferences() {
    	return getSharedPreferences(AUDIO_PREFS_FILENAME, Context.MODE_PRIVATE);
    }
    
    // The saved preference wins; otherwise the local playlist's mode, then the service's, then
    // SEQUENTIAL. A saved name that matches no ShuffleMode constant makes valueOf throw, and a
    // fallback source holding null yields null.
    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffle = null;
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = (prefs != null ? prefs.getString(PREFS_KEY_PLAYLIST_MODE, null) : null);
        if (savedMode != null) {
            shuffle = ShuffleMode.valueOf(savedMode);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }
    
    // Scrolls to the first fully visible row stored by saveListState, or to row 0 when nothing was
    // stored.
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int savedIndex = preferences.getInt(PLAYER_PREFS_KEY_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }
    
	// Stores the first fully visible row, with NO_POSITION (no row fully visible) stored as 0, and
	// with a playlist also its playback state and current index. Runs on every pause and before a
	// manual refresh.
	private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PLAYER_PREFS_KEY_LIST_POSITION, firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_PREFS_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PLAYER_PREFS_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
	
	// True when the service exists and its list is the same list as the local one; the receiver,
	// the play/pause buttons and updateNowPlayingUi all depend on this check.
	private boolean isPlayingThisPlaylist() {
		boolean isThis = false;
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
		    isThis = true;
		}
		return isThis;
	}
	
    // Before API 23 there is no runtime check for changing system settings, so the method reports
    // true.
    private boolean canWriteSettings() {
        boolean canWrite = false;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }else {
            canWrite = true;
        }
        return canWrite;
    }

    // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE means
    // no phone, which blocks the ringtone choice.
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as not mounted here.
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    // Expanding the refresh item's action view shows the progress view. When the menu isn't built
    // yet the request is remembered in startProgressPending, and onCreateOptionsMenu replays it.
    private void startRefreshAnimation() {
        boolean wasPending = startProgressPending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            wasPending = false;
        }else {
            wasPending = true;
        }
        startProgressPending = wasPending;
    }

    // Clearing the pending flag keeps a later onCreateOptionsMenu from restarting the spinner.
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static ParentChecker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    protected void onUserLeaveHint() {
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97140_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
	    return "Radio";
	}

	@Override
	protected void setContentView() {
		// onCreate uses recyclerView without a null check, so this layout must contain
		// R.id.recycler as well as the music_controls stub.
		setContentView(R.layout.audio_main);
	}
	
	// Refreshes title, elapsed time and buttons from the service, but only when it plays this
	// playlist. While it plays, progressUpdater is scheduled one second later and then keeps
	// rescheduling itself; a position of -1 shows as 0:00.
	private void updateNowPlayingUi() {
        if (audioService == null) {
            return;
        }
        if (isPlayingThisPlaylist()) {
            final AudioService finalService = audioService;
            if (finalService.hasTrack()) {
                String title = "";
                // The title is fetched from the service only when the view reference is null,
                // which is the case after creation, after playTrackAt and after onStop; otherwise
                // broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(finalService.getNowPlayingText());
                }
                int duration = finalService.getPosition();
                if (duration != -1) {
                    title = TimeFormatter.format(duration);
                }else {
                    title = "0:00";
                }
                setTimeText(title);
                if (finalService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(finalService.isPlaying());
        }
    }

	// The playlist travels through the manager's static current-playlist slot, set before the SAVE
	// request so the manager saves this exact object.
	private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.action.SAVE", null, Radio97140.this, Radio97140_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio97140_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Negative indexes, such as RecyclerView.NO_POSITION from a row being removed, are ignored.
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // The menu group id carries the action and the item id carries the row index, both read back
    // in onContextItemSelected. With the field defaults, where only shareEnabled is true, the menu
    // holds just track info and share.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item; the ringtone
                // choice also needs telephony.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes that count as parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the result code is ignored and canWriteSettings
        // is asked again; if granted, the stored choice and row continue into the
        // storage-permission step, otherwise they are dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    runWithStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            }else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts from its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise they only
                // move the local current index and redraw rows, and without a playlist they show
                // an error toast.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the saved mode from
                // getPlaylistMode, and the toast names the new state.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist or no mode set.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF);
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog for
        // PROGRESS_DIALOG starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
        // Each sound choice first needs permission to change system settings and then storage
        // permission; the choice number 1, 2 or 3 travels through both steps, and a disabled
        // choice does nothing.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    runWithStoragePermission(1, itemId);
                }else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    runWithStoragePermission(2, itemId);
                }else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    runWithStoragePermission(3, itemId);
                }else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String listeningText = buildListeningText(selectedItem);
                        // An empty listening text falls back to the station name looked up from
                        // stationColor.
                        String shareText = listeningText.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationColor)) : listeningText;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    }else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Downloads a downloadable, non-live item and plays it when done. The play request is
        // wrapped in a PendingIntent together with a PendingIntent for reloading the playlist, and
        // each takes its own request code from IdGenerator so the platform keeps them distinct.
        // Without a bound cache service the same request goes through startService.
        case 11:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.type.isLiveStream() == false) {
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = selectedItem.title;
                    Intent playIntent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX", Radio97140_PlaylistManager.getKeyPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio97140_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                        }else {
                            Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Downloads a downloadable, non-live item without autoplay, directly through a bound cache
        // service or otherwise by startService.
        case 12:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.type.isLiveStream() == false) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }else {
                        audioCacheService.downloadFile(selectedItem.uri);
                    }
                }
            }
            break;
        case 13:
            // Cancelling a download needs a bound cache service; without one the choice does
            // nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        case 14:
        // Both group 14 and 15 play the row exactly as a row tap does.
        case 15:
            playTrackAt(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; otherwise the choice is ignored.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // A playing row is stopped directly on the service, then its URI's cache order is set to
        // 0; rows are redrawn when either step ran.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemOrder(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                }else if (audioCacheService != null) {
                    audioCacheService.setItemOrder(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            // Deletes the row's cached file, directly through a bound cache service or otherwise
            // by a DELETE request through startService.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }else {
                        audioCacheService.deleteCached(selectedItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio97140_activity_title);
        // The controls layout is inflated into the music_controls stub; setInflatedId(-1) passes
        // View.NO_ID, so the inflated root keeps its own id. The stub is hidden if inflation
        // yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The station id is looked up once and is later the key for the station name used in share
        // text.
        if (stationColor == -1) {
            stationColor = StationNames.getStationId(this);
        }
        boolean trackInfoPending;
        // Restores the track-info dialog, title and menu flags after recreation. A saved in-flight
        // item sets trackInfoPending, which makes the playlist load below accept only age 0.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean(SAVE_SHOWING_TRACKINFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString(SAVE_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) bundle.getParcelable(SAVE_GETTING_TRACKINFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = bundle.getString(SAVE_TRACKINFO_TITLE);
            trackAlbum = bundle.getString(SAVE_TRACKINFO_ALBUM);
            trackArtist = bundle.getString(SAVE_TRACKINFO_ARTIST);
            trackYear = bundle.getString(SAVE_TRACKINFO_YEAR);
            trackShoutcast = bundle.getString(SAVE_TRACKINFO_SHOUTCAST);
            trackDescription = bundle.getString(SAVE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(SAVE_TRACKINFO_SCROLL_Y, 0);
            statusText = bundle.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = bundle.getBoolean(SAVE_START_PROGRESS_ACTION);
            needRefreshAction = bundle.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no row to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }else {
            fromNotification = false;
        }
        // Auto-play is armed only on a fresh launch that didn't come from the notification, so
        // recreation and notification taps leave playback as it is.
        autoPlayOnStart = (bundle == null && !fromNotification);
        // When the manager is idle, an expandable playlist is loaded from file (one day max age,
        // or 0 while track info is involved) and a fixed one is built at once from the resource
        // arrays. When the manager is busy, its broadcast will deliver the playlist and only the
        // spinner is restarted for an expansion.
        if (!Radio97140_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97140_track_types, R.array.Radio97140_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio97140/radio_playlist_468308_504518_97140";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio97140_track_files, R.array.Radio97140_track_titles,
                        R.array.Radio97140_track_descriptions, R.array.Radio97140_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }else {
            if (bundle == null) {
                // A fresh start while the manager is busy still has to decide whether the refresh
                // action exists; after recreation both flags came from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97140_track_types, R.array.Radio97140_track_files);
            }
            if (Radio97140_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means take the toolbar text colour from the theme.
        applyToolbarColor(-1);
    }

    // The platform creates each managed dialog once per id and reuses it until removeDialog is
    // called; the inflated track-info view is kept for onPrepareDialog and onSaveInstanceState.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACKINFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // OK and cancel both clear showingTrackInfo, so the dialog isn't reopened
                    // after recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case PROGRESS_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch with interruption, drops
            // its state and removes the dialog, so the next request builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(PROGRESS_DIALOG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With the share item shown it is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the refresh action exists, so startRefreshAnimation can
        // expand it later, and a start requested before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the fetch; audioService is dropped here, not on disconnect.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before expansion replaces the adapter contents, so
            // refreshPlaylistAdapter can scroll back to it.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat items count as handled only with a playlist; without one they fall through to
            // the base class.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
            // Prefers the service's now-playing text, unless it is the no-track message, plus a
            // shareable URI; otherwise the local current item via buildListeningText; with
            // neither, the station name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            }else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildListeningText(playlist.getCurrentItem());
            }
            String text = shareText.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationColor)) : shareText;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            // Shuffle items apply the mode but report false, so the base class also receives them.
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback index are saved on every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of artist, album, year, stream status and description shows its heading, divider
        // and text only when non-empty; otherwise all three are GONE.
        if (id == TRACKINFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string.
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }else if (id == PROGRESS_DIALOG) {
            // Starts the fetch for trackInfoItem: live streams query their status page unless it
            // failed last time, assets are read from the APK, and other items go through
            // StreamInfoTask. Results come back through showTrackInfo, which removes this dialog.
            final AudioItem currentItem = trackInfoItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(currentItem.uri)) {
                        trackInfoItem = currentItem;
                        StreamInfoTask2.AudioFocusListener streamCallback = new StreamInfoTask2.AudioFocusListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(currentItem, info);
                            }

                            // A stream whose status page is unusable is remembered, so it is not
                            // fetched again.
                            @Override
                            public void onError(String badHtml, int code) {
                                // Only error codes -3 and -1 mark the URI as bad; after any other
                                // error the next request fetches the status page again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = badHtml;
                                }
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{currentItem.uri});
                        return;
                    }
                    // A stream whose status page already failed gets empty info at once.
                    showTrackInfo(currentItem, TrackInfo.empty());
                    return;
                }
                trackInfoItem = currentItem;
                MetadataCallback callback = new MetadataCallback() {
                    @Override
                    public void onMetadata(TrackMetadata metadata) {
                        // The metadata is not used: showTrackInfo gets null, so only the title and
                        // description are shown.
                        showTrackInfo(currentItem, null);
                    }
                };
                if (currentItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String url = currentItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to a non-empty playlist folder, so folder
                        // "music" and uri "a.mp3" give "music/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    }catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(currentItem, TrackInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask fileTask = new StreamInfoTask(callback);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{currentItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed on the handler's next pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu choice and choice 3 maps to type 4; a denied or empty
        // result starts nothing. The pending pair is cleared afterwards in every case, including
        // codes passed to the base class.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingRingtoneType, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingRingtoneType, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingRingtoneType, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped screen with an expandable playlist, an EXPANDED status reruns
        // expansion and a SAVED status reloads from file with a one-day age limit; other statuses
        // do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio97140_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change recreation is under way; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only an in-flight item is saved, and onCreate treats its presence as a fetch to resume.
        if (trackInfoItem != null) {
            bundle.putParcelable(SAVE_GETTING_TRACKINFO, trackInfoItem);
        }
        bundle.putString(SAVE_LAST_BAD_7_HTML, lastBadHtml);
        bundle.putBoolean(SAVE_SHOWING_TRACKINFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(SAVE_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(SAVE_TRACKINFO_TITLE, trackTitle);
        bundle.putString(SAVE_TRACKINFO_ALBUM, trackAlbum);
        bundle.putString(SAVE_TRACKINFO_ARTIST, trackArtist);
        bundle.putString(SAVE_TRACKINFO_YEAR, trackYear);
        bundle.putString(SAVE_TRACKINFO_SHOUTCAST, trackShoutcast);
        bundle.putString(SAVE_TRACKINFO_DESCRIPTION, trackDescription);
        bundle.putBoolean(SAVE_START_PROGRESS_ACTION, startProgressPending);
        bundle.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(SAVE_STATUS_TEXT, statusText);
    }

    // Binds the audio service with the START action and player type 3; serviceStarting stays true
    // until onStop, so a second onStart before the connection arrives does not bind twice.
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, which onStop
        // restores after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.usaclassicrockradio.Radio97140.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService keeps its value across onStop, so this can refresh the UI from the earlier
        // binding before the new connection arrives.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio97140_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so these views are looked up again after a restart; setTrackTitle and the
        // Stopped branch re-find them.
        trackTitleView = null;
        seekBar = null;
        // Stopping the spinner also clears startProgressPending, so a rebuilt menu doesn't restart
        // it.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the controls background unchanged; the text colour goes to
        // applyToolbarColor, where -1 means the theme default.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private static boolean enabled = true;
    
    private static ParentChecker parentChecker = new ParentChecker();

    // Fixed preferences file name shared with other screens, holding REPEAT_MODE and
    // PLAYLIST_MODE.
    private static final String AUDIO_PREFS_FILENAME = "com.galravik.usaclassicrockradio.AudioActivity";

    // Managed dialog ids handled in onCreateDialog and onPrepareDialog.
    private static final int PROGRESS_DIALOG = 3;
    private static final int TRACKINFO_DIALOG = 2;
    
    // Request code for the write-settings screen; only onActivityResult checks it.
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    
    private LocalBroadcastManager localBroadcastManager;

    // Keys in the per-activity preferences file written by saveListState.
    private static final String PLAYER_PREFS_KEY_PLAYER_STATE = "playerState";
    private static final String PLAYER_PREFS_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_PREFS_KEY_LIST_POSITION = "listIndex";

    // Keys in the shared player preferences; PLAYLIST_MODE is package-visible.
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    // Bundle keys written in onSaveInstanceState and read back in onCreate.
    private static final String SAVE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String SAVE_GETTING_TRACKINFO = "GettingTrackInfo";
    
    private static final String SAVE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String SAVE_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVE_STATUS_TEXT = "StatusText";
    
    // -1 until onCreate fills it from StationNames; also the key for the station name in share
    // text.
    int stationColor = -1;

    // The pending sound choice and row index, each -1 when nothing is waiting for permission.
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    private PlayerType streamMode = PlayerType.STREAM;
    
    private Toast toast = null;
    
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    
    // serviceBound follows the audio service connection; serviceStarting marks a bind in flight so
    // it isn't repeated.
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    
    private CacheLoader serviceHolder;
    private AudioService audioService;
    private boolean cacheBound = false;
    
    private AudioCacheService audioCacheService;

    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
   
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    // Fixed feature flags that decide which context-menu choices appear and whether their
    // selections act.
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    // Set in onCreate; cleared once either auto-play path has run.
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    // Row to auto-play from the launch intent, -1 for none; consumed on first use.
    private int autoPlayTrack = -1;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    // Item whose info is being fetched; non-null means a fetch is pending, and it is saved across
    // recreation.
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    // URI of the last stream whose status fetch failed with code -1 or -3; written from the task
    // callback and saved in the bundle.
    volatile String lastBadHtml;
    // Whether the playlist is built by the manager service rather than directly from resources;
    // decides loading, saving and the refresh action.
    private boolean playlistExpandable;
    private String statusText;
    private int swatchColor;
    // Refresh menu item whose action view shows progress; null until the menu is created or when
    // there is no refresh action.
    private MenuItem refreshItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;
    // Created with the activity and used to post dialog work from the track-info callbacks.
    private final Handler handler = new Handler();
    private int displayRotation = -1;
	// Runs on each blink tick while paused and flips the time label; blinkVisible alternates, so
	// the label is hidden on one tick and shown on the next.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
	        if (timeCurrentView != null) {
	        	int newVisibility = View.VISIBLE;
	        	if (blinkVisible) {
	                newVisibility = View.VISIBLE;
	        	}else {
	                newVisibility = View.INVISIBLE;
	        	}
	            timeCurrentView.setVisibility(newVisibility);
	            blinkVisible = (blinkVisible == false);
	        }
		}
	});
    boolean showingTrackInfo;

    private boolean blinkVisible = false;

    // Polls the service position once a second while it plays and stops rescheduling as soon as
    // isPlaying is false. It reschedules on the seek bar when there is one, else on the time
    // label, and a position of -1 shows as 0:00.
    private Runnable progressUpdater = new Runnable() {
    	@Override
        public void run() {
            AudioService service = audioService;
            if (service != null) {
                if (seekBar != null) {
                    int progress = service.getPosition();
                    if (progress != -1) {
                        final int amountPlayed = progress;
                        seekBar.setProgress(amountPlayed);
                        setTimeText(TimeFormatter.format(amountPlayed));
                    }else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }else {
                    int progress = service.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    }else {
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Reconciles every row's cache entry with the files on disk and with what the audio service is
    // doing, then redraws rows if anything changed. It runs once per cache-service connection and
    // onStop cancels it.
    final class CacheSyncTask extends AsyncTask {
        Radio97140 activity;
        
        @Override
        protected Object doInBackground(Object[] arg0) {
        	boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            if (currentPlaylist != null && cacheService != null) {
	            // When deleteCache is false, every kept or downloaded entry is treated as having
	            // no file, because hasCache requires it.
	            final boolean deleteCache = NetworkState.isCacheEnabled();
	            final boolean queueCache = NetworkState.isDownloadAllowed();
	            AudioService service = activity.audioService;
	            if (service != null) {
		            boolean isSamePlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
		            // When the service plays another list, serviceItem is the empty item from
		            // AudioItem.empty(), so each row's isSameTrack is taken against that.
		            AudioItem serviceItem = (isSamePlaylist ? service.getCurrentItem() : AudioItem.empty());
	            	int count = activity.playlist.size();
		            for (int i = 0; i < count; i++) {
		            	// Cancellation is checked for every row so onStop's cancel ends the loop
		            	// promptly.
		            	if (isCancelled()) {
		            		break;
		            	}
		            	AudioItem item = activity.playlist.getItem(i);
		            	if (item != null) {
			                String uri = item.uri;
			                boolean isSameTrack = item.isSameAs(serviceItem);
			                if (cacheService.containsItem(uri)) {
			                    CacheItem cacheItem = cacheService.getCacheItem(uri);
			                    // A kept entry whose file is gone loses its keep mark; a
			                    // DOWNLOADED entry becomes kept when its file exists and is
			                    // otherwise reset to NONE.
			                    if (cacheItem.keep) {
			                    	boolean hasCache = (deleteCache && activity.isCached(cacheItem.fileName));
			                        if (hasCache == false) {
			                        	cacheService.setItemKeep(uri, false);
			                        	changed = true;
			                        }
			                    }else if (cacheItem.state == CacheState.DOWNLOADED) {
			                    	boolean hasCache = (deleteCache && activity.isCached(cacheItem.fileName));
			                        if (hasCache) {
			                        	cacheService.setItemKeep(uri, true);
			                        }else {
			                        	cacheService.setItemStatus(uri, CacheState.NONE);
			                        }
			                        changed = true;
			                    }
			                    CacheState state = cacheItem.state;
			                    // QUEUED entries start downloading only when downloads are allowed
			                    // and the item is downloadable and not live.
			                    if (queueCache && state == CacheState.QUEUED) {
			                        if (item.isDownloadable() && item.type.isLiveStream() == false) {
			                        	cacheService.downloadFile(item.uri);
			                        }
			                    }else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
			                        if (isSamePlaylist == false || isSameTrack == false) {
			                        	cacheService.setItemStatus(uri, CacheState.STOPPED);
			                        	changed = true;
			                        }
			                    }
			                }
			                // The service's current row then gets STREAMING, PLAYING or PAUSED
			                // from the live player; a stopped service leaves its mark as it is.
			                if (isSamePlaylist && isSameTrack) {
			                    if (service.isPlaying()) {
			                        CacheState newState = CacheState.PLAYING;
			                        if (service.isStreaming()) {
			                            newState = CacheState.STREAMING;
			                        }
			                        cacheService.setItemStatus(uri, newState);
			                        changed = true;
			                    }else if (service.isPaused()) {
			                    	cacheService.setItemStatus(uri, CacheState.PAUSED);
			                        changed = true;
			                    }
			                }
		            	}
		            }
	            }else {
	            	// Without an audio service only the disk checks run, and play-state marks are
	            	// left untouched.
	            	int count = activity.playlist.size();
		            for (int i = 0; i < count; i++) {
		            	if (isCancelled()) {
		            		break;
		            	}
		            	AudioItem item = activity.playlist.getItem(i);
		            	if (item != null) {
			                String uri = item.uri;
			                if (cacheService.containsItem(uri)) {
			                    CacheItem cacheItem = cacheService.getCacheItem(uri);
			                    if (cacheItem.keep) {
			                    	boolean hasCache = (deleteCache && activity.isCached(cacheItem.fileName));
			                        if (hasCache == false) {
			                        	cacheService.setItemKeep(uri, false);
			                        	changed = true;
			                        }
			                    }else if (cacheItem.state == CacheState.DOWNLOADED) {
			                    	boolean hasCache = (deleteCache && activity.isCached(cacheItem.fileName));
			                        if (hasCache) {
			                        	cacheService.setItemKeep(uri, true);
			                        }else {
			                        	cacheService.setItemStatus(uri, CacheState.NONE);
			                        }
			                        changed = true;
			                    }
			                }
		            	}
		            }
	            }
            }
            return Boolean.valueOf(changed);
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(Object result) {
        	// onPostExecute runs on the main thread; rows are redrawn only when something changed,
        	// the task wasn't cancelled and the list view still exists.
        	final Boolean changed = (Boolean) result;
            if (isCancelled() == false && changed && activity.recyclerView != null) {
            	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            }
        }
        
    }
}
