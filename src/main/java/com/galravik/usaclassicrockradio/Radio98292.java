/*
 * Shows a radio playlist in a RecyclerView with a bottom transport bar, and plays it through a
 * bound AudioService while a bound AudioCacheService tracks downloaded files. Playlists are
 * loaded, expanded and saved by a playlist manager service through intents. Its broadcasts reach
 * PlaylistManagerReceiver, which installs the result in the playlist field, attaches it to the
 * audio service and refreshes the list. AudioServiceReceiver turns playback broadcasts into
 * button, title, time and seek-bar updates, and CacheSyncTask reconciles cache entries with what
 * is playing once the cache service connects. onStart binds both services and registers the
 * receivers, and onStop undoes each step; ringtone-style actions pass through a write-settings
 * step and then a storage-permission step that share two pending-request fields.
 */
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

/**
 * Listens to its own transport buttons and to the playlist adapter, which calls onItemClick for a
 * row tap and onCreateItemContextMenu for a long press on a row.
 */
public class Radio98292 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Player type tag written into audioService.playerType and into PLAYER_TYPE intent extras
   * whenever this screen hands the service a playlist or a command.
   */
  private static final int PLAYER_TYPE = 3;

  /**
   * Dialog id passed to showDialog, onCreateDialog and onPrepareDialog for the dialog that shows a
   * track's details.
   */
  private static final int DIALOG_TRACKINFO = 2;

  /**
   * Dialog id for the indeterminate progress dialog; preparing this dialog is what starts the
   * track-info fetch, so gettingTrackInfoItem must already be set when it is shown.
   */
  private static final int DIALOG_GET_TRACKINFO_PROGRESS = 3;

// ======================================================================================
// Permission request codes
// ======================================================================================

  /**
   * Request code for requesting WRITE_EXTERNAL_STORAGE permission to set ringtone
   */
  private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;

  /**
   * Request code for requesting WRITE_EXTERNAL_STORAGE permission to set notification sound
   */
  private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;

  /**
   * Request code for requesting WRITE_EXTERNAL_STORAGE permission to set alarm sound
   */
  private static final int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

  /**
   * Request code associated with the permission request to write settings
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

  /**
   * Request code associated with the next permission request
   */
  private int permissionRequestCode = -1;

  /**
   * Extra info for use by the next permission request callback
   */
  private int permissionRequestExtra = -1;

// ======================================================================================
// Member variables
// ======================================================================================

  private static boolean enabledByDefault = true;

  /**
   * Shared by all instances of this activity; isParentReachable asks it about the "material"
   * parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Inflated in onCreateDialog for DIALOG_TRACKINFO; onPrepareDialog fills its sections and
   * onSaveInstanceState reads the scroll offset from its ScrollView.
   */
  private View trackInfoView;

  /**
   * Vertical scroll offset of the track-info ScrollView. It is saved and restored across
   * recreation, applied by a posted scrollTo in onPrepareDialog, and reset to 0 by fetchTrackInfo
   * so a newly fetched dialog opens at the top.
   */
  int trackInfoScrollY;

  /**
   * The trackInfo* strings are the dialog's content: showTrackInfo fills them, onSaveInstanceState
   * and onCreate carry them across recreation, and onPrepareDialog hides any section whose string
   * is null or empty.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Starts at -1; onCreate replaces it with StationNames.getStationId(this), and both share paths
   * pass it to StationNames.getName to build the fallback share text.
   */
  int defaultTextColor = -1;

  /**
   * Item whose details are being fetched; getTrackInfo sets it before showing the progress dialog.
   * It is cleared when results arrive, on cancel and in onDestroy, and is saved as a Parcelable so
   * a recreated activity starts the fetch again.
   */
  AudioItem gettingTrackInfoItem;

  /**
   * Running background fetch for the track-info dialog; onDestroy and the progress dialog's cancel
   * listener cancel it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * Uri compared by isNewHtml: a live-stream item whose uri equals it gets empty TrackInfo right
   * away instead of a StreamInfoTask2 fetch. It survives recreation under the LastBad7Html key.
   */
  volatile String lastBadHtml;

  /**
   * True while the track-info dialog is open; its OK and cancel handlers clear it. onCreate uses
   * the restored value to load the playlist with a zero max age.
   */
  boolean showingTrackInfo;

  /**
   * Playlist shown in the list. Playlist manager broadcasts replace it, and when the audio service
   * connects with the same playlist the service's instance replaces it, so both share one object.
   */
  private Playlist playlist;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
   * across recreation, and compared with the no_track string before the title is cleared.
   */
  private String statusText;

  /**
   * One Toast is reused, so a new message replaces the shown text instead of queueing a second
   * toast.
   */
  private Toast toast = null;

  /**
   * Colour applied to the play, pause and stop icons and to the title and time text by
   * applyToolbarColor.
   */
  private int themeColor = 0xDFFFFFFF;

  /**
   * Accent colour taken from the toolbar style, with themeColor as the fallback, computed in
   * applyToolbarColor.
   */
  private int toolbarIconColor = 0xDFFFFFFF;

  /**
   * True between onServiceConnected and onStop or a disconnect; onStop unbinds only when it is
   * set.
   */
  private boolean serviceBound = false;

  /**
   * Set before bindService so onStart does not bind a second time while a connection is still
   * pending; only onStop clears it, after unbinding.
   */
  private boolean serviceBindPending = false;

  /**
   * Taken from the binder when the connection comes up and set to null in onDestroy; every use
   * checks it for null.
   */
  private AudioService audioService;

  /**
   * Each receiver field is non-null exactly while that receiver is registered, between onStart and
   * onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set from bindService's return value in onStart and again on connect; cleared on disconnect and
   * in onStop so the next onStart binds again.
   */
  private boolean cacheBound;

  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Created in onCreate, which must run before onStart registers the receivers with it.
   */
  private LocalBroadcastManager broadcastManager;

  private CacheLoader cacheHolder;

  /**
   * Started each time the cache service connects; onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Looked up lazily. A null value also works as a signal: updateNowPlaying writes the title only
   * when it is null, so playTrack and onStop clear it to force the next update to rewrite the
   * title.
   */
  private TextView trackTitleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton stopButton;

  /**
   * Looked up lazily in resetProgress and cleared in onStop; progressUpdater and the
   * POSITION_CHANGED handler branch on whether it exists.
   */
  private SeekBar seekBar;

  /**
   * Looked up lazily by setTimeText; progressBlinker toggles its visibility while playback is
   * paused.
   */
  private TextView timeCurrentView;

  /**
   * Blink phase: each tick shows the time view when it is true and hides it when false, then flips
   * it.
   */
  private boolean progressBlinkOn = false;

  /**
   * Created during construction on the main thread, so runnables posted by fetchTrackInfo and
   * onPrepareDialog run on the UI thread.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Display rotation recorded in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Row index to play from the AutoPlayTrack intent extra, or -1 for none. refreshPlaylistView or
   * the service connection consumes it, whichever first finds both a playlist and a service.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * True only on a fresh launch that did not come from a notification; it makes the first playlist
   * display start track 0.
   */
  private boolean autoPlayOnStart;

  /**
   * True when the playlist goes through the playlist manager (load, expand, save) instead of being
   * built straight from resource arrays.
   */
  private boolean playlistExpandable;

  /**
   * The refresh menu item, kept only while needRefreshAction holds; its action view is expanded
   * while an expand runs.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records that a refresh started before the options menu existed, so onCreateOptionsMenu expands
   * the refresh action once the item is available.
   */
  private boolean startProgressWhenReady;

  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
   */
  private boolean needRefreshAction;

  /**
   * Set when the framework retains an instance for a configuration change and cleared again in
   * onPause.
   */
  private boolean retainedForConfigChange;

// ======================================================================================
// Fields needed to support RecyclerView
// ======================================================================================

  protected RecyclerView recyclerView;

  /**
   * Used to save and restore the first visible row position.
   */
  protected LinearLayoutManager layoutManager;

// ======================================================================================
// Private helpers
// ======================================================================================

  private static String getEventName() {
    // Lower-cases "Radio" and appends the suffix, giving "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Ignores null or empty messages; otherwise it shows the text in the single reused toast.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        // Created with empty text once, so later calls only change the text of the same toast.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // handles setting the theme color on icons and text in the bottom transport control panel
  private void applyToolbarColor(int swatchTextColor) {
    // A value of -1 means no palette colour was supplied, so the toolbar theme's text colour is
    // used; if that theme attribute does not resolve, themeColor keeps its previous value.
    if (swatchTextColor == -1) { // not from palette
      int styleRes = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
      if (styleRes != 0) {
        swatchTextColor = ThemeAttrs.getTextColor(ThemeAttrs.getStyleSpecs(this, styleRes));
        themeColor = swatchTextColor;
      }
    } else {
      themeColor = swatchTextColor;
    }
    toolbarIconColor = themeColor;
    // The toolbar style is resolved again to derive the accent colour, falling back to themeColor
    // when the style gives none.
    int styleRes = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
    if (styleRes != 0) {
      toolbarIconColor = ThemeAttrs.getAccentColor(ThemeAttrs.getStyleSpecs(this, styleRes), themeColor);
    }

    // Each transport view is tinted only if the inflated controls layout contains it; missing
    // views are skipped.
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    view = (ImageView) findViewById(R.id.stop);
    if (view != null) {
      view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and telephony when the type is a ringtone; each failure shows a long toast. On success
   * SetRingtoneService receives the item, the playlist folder and the sound type. For example,
   * index 7 in a five-item playlist gives a null item and the error_could_not_get_selected_item
   * toast.
   */
  private void setRingtone(final int index, final int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
          } else {
            // Only the ringtone type needs a phone radio; notification and alarm sounds are still
            // set on devices without one.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              final Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony, so only a device that reports
   * PHONE_TYPE_NONE is treated as having no phone.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Called with fetch results. It clears the task and pending item at once, then on the main
   * thread removes the progress dialog, fills the trackInfo fields, resets the scroll to the top
   * and shows the info dialog. removeDialog discards the managed progress dialog, so the next
   * request builds a new one.
   */
  void fetchTrackInfo(final AudioItem item, final TrackInfo info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GET_TRACKINFO_PROGRESS);
          showTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACKINFO);
          String html = item.uri;
          isNewHtml(html);
        }
      });
    }
  }

  /**
   * When info is non-null and not the object returned by TrackInfo.empty() (a reference
   * comparison), the song title goes after a blank line under the item title and a status block is
   * built. Otherwise only the item title is used and the status is empty. Artist, album and year
   * are always set to empty strings, so onPrepareDialog hides those sections.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo info) {
    String status;
    if (info != null && info != TrackInfo.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0
          ? item.title + newline + newline + info.getSongTitle() : item.title;
      // Builds five lines separated by the platform line separator: online or offline (status
      // non-zero means online), current and unique listeners, peak listeners, maximum listeners
      // and bitrate.
      status = new StringBuilder()
          .append(getString(info.status != 0
              ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(newline)
          .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
          .append(newline)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
          .append(newline)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners))
          .append(newline)
          .append(getString(R.string.metadata_bitrate, info.bitrate))
          .toString();
    } else {
      trackInfoTitle = item.title;
      status = "";
    }
    trackInfoShoutcast = status;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Needs a connected cache service and a non-empty file name; it then checks that the file exists
   * in the service's cache directory.
   */
  private boolean isFileCached(final String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCacheDirectory(), fileName).exists();
  }

  /**
   * Null is never new. Any other uri is new unless it equals lastBadHtml, so while lastBadHtml is
   * null every non-null uri counts as new.
   */
  private boolean isNewHtml(final String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Wraps the text in the listening_to string. A titled item gets its non-empty artist, album and
   * year in parentheses, then a space and the uri if it is shareable. For example, title "Song",
   * artist "A", no album, year "1970" gives "Song (A, 1970)". An item without a title contributes
   * only its uri, and a null item contributes an empty string.
   */
  private String buildListeningText(final AudioItem item) {
    String result = "";
    if (item != null) {
      String titleText = item.title;
      if (titleText != null && titleText.length() > 0) {
        String songArtistName = item.artist;
        boolean validArtist = songArtistName != null && songArtistName.length() > 0;
        String songAlbum = item.album;
        boolean validAlbum = songAlbum != null && songAlbum.length() > 0;
        String songYear = item.year;
        boolean validYear = songYear != null && songYear.length() > 0;
        StringBuilder sb;
        // Parentheses appear only when at least one of artist, album or year is non-empty; without
        // an artist the album leads, as in "Song (Album, 1999)", and a year alone gives "Song
        // (1999)".
        if (validArtist || validAlbum || validYear) {
          sb = new StringBuilder();
          sb.append(titleText).append(" (");
          if (validArtist) {
            sb.append(songArtistName);
            if (validAlbum) {
              sb.append(", ").append(songAlbum);
            }
            if (validYear) {
              sb.append(", ").append(songYear);
            }
          } else if (validAlbum) {
            sb.append(songAlbum);
            if (validYear) {
              sb.append(", ").append(songYear);
            }
          } else if (validYear) {
            sb.append(songYear);
          }
          sb.append(")");
          titleText = sb.toString();
        }
        // Because the title is non-empty on this path, the shareable uri is always appended after
        // a single space.
        if (item.hasShareableUri()) {
          if (titleText.length() > 0) {
            titleText += " ";
          }
          titleText += item.uri;
        }
        result = titleText;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          result = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, result);
  }

// ======================================================================================
// Permission handling
// ======================================================================================

  private void setSoundWithPermission(final int requestCode, final int extra) {
    // Stores the request code and extra first, because the rationale dialog's listener and
    // onRequestPermissionsResult read them later, not the arguments. With storage permission
    // missing it asks for it, with a rationale dialog if the system wants one; with permission
    // granted it sets the sound at once and clears the pending values.
    permissionRequestCode = requestCode;
    permissionRequestExtra = extra;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog's positive button requests the permission with the stored code; the
      // negative button or a cancel clears the pending values, so no sound is set.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        final DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                permissionRequestExtra = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio98292.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;
              default:
                permissionRequestCode = -1;
                permissionRequestExtra = -1;
                break;
            }
          }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionRequestExtra = -1;
          }
        };
        showConfirmDialog(message, okButtonListener, cancelListener);
      } else {
        // The result arrives in onRequestPermissionsResult with the same request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // The extra is the playlist row index; the request code selects the ringtone, notification
      // or alarm type.
      switch (requestCode) {
        case SET_RINGTONE_PERMISSION_REQUEST_CODE:
          setRingtone(extra, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
          setRingtone(extra, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
          setRingtone(extra, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      permissionRequestExtra = -1;
    }
  }

  /**
   * A grant for one of the three sound codes sets that sound for the stored row index, and a
   * denial does nothing. Pending values are cleared in every case, including unknown codes, which
   * go to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case SET_RINGTONE_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionRequestExtra = -1;
  }

  /**
   * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException. The
   * callers here pass only the three supported types.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(resId);
  }

  /**
   * From API 23 writing system settings needs the Settings.System.canWrite grant; earlier versions
   * grant it at install, so the method returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Stores the pending request, then asks for confirmation. The positive button opens the system
   * write-settings screen for this package, and the result comes back to onActivityResult with
   * WRITE_SETTINGS_PERMISSION_REQUEST_CODE; no or cancel clears the pending values.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int extra) {
    permissionRequestCode = requestCode;
    permissionRequestExtra = extra;
    String message = getString(R.string.write_settings_permission_request);
    final DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            permissionRequestCode = -1;
            permissionRequestExtra = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.galravik.usaclassicrockradio"));
            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
            break;
          default:
            permissionRequestCode = -1;
            permissionRequestExtra = -1;
            break;
        }
      }
    };
    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionRequestExtra = -1;
      }
    };
    showConfirmDialog(message, okButtonListener, cancelListener);
  }

  /**
   * After returning from the write-settings screen, a granted permission continues into the
   * storage-permission step with the stored values. For example, long-pressing row 4 and choosing
   * ringtone without the grant leads to a grant and then setSoundWithPermission(1, 4). Comparing
   * with -1 rather than 0 lets row 0 through.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    switch (requestCode) {
      case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && permissionRequestExtra != -1) {
            setSoundWithPermission(permissionRequestCode, permissionRequestExtra);
          }
        } else {
          permissionRequestCode = -1;
          permissionRequestExtra = -1;
        }
        break;
      default:
        // do nothing
        break;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * The same listener is used for both buttons and tells them apart by the which argument; back or
   * an outside tap goes to cancelListener.
   */
  private void showConfirmDialog(
      final String message, final DialogInterface.OnClickListener okButtonListener,
      final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, okButtonListener)
        .setNegativeButton(android.R.string.no, okButtonListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Playing counts only while the service plays this playlist, and exactly one of the play and
   * pause buttons is visible at a time.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Hands a newly installed playlist to the service while keeping its position. If the service
   * holds a playlist that does not match the field, the service's current index is reused; when
   * that index is -1 or its item differs from the service's current item, the service's current
   * item is looked up in the new list by item, then by uri. A valid position becomes the new
   * current index.
   */
  private void attachPlaylist(final Playlist playlist) {
    if (audioService != null && playlist != null) {
      final Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        if (!current.matches((Object) this.playlist)) {
          if (!current.isSamePlaylist(playlist)) {
            // A different playlist in the service is left untouched: it is neither replaced nor
            // updated.
            return;
          }
          int position = current.getCurrentIndex();
          if (position == -1 || !AudioItem.areSame(current.getItem(position), audioService.getCurrentItem())) {
            final AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              position = playlist.indexOf(item);
              if (position == -1) {
                position = playlist.indexOfUri(item.uri);
              }
            } else {
              position = -1;
            }
          }
          if (playlist.isValidIndex(position)) {
            playlist.setCurrentIndex(position);
          }
        }
        // The playback state is copied from the service whenever the service already holds a
        // playlist, even a matching one.
        playlist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE;
    }
  }

// ======================================================================================
// Playlist management
// ======================================================================================

  private void loadPlaylist(long maxAgeMillis) {
    final Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.action.LOAD",
        null, this, Radio98292_PlaylistManager.class);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
        "Radio98292_playlist.json");
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Builds a seed playlist from the saved shuffle mode with repeat off, passes the resource array
   * ids and asks the manager to save after expanding. The refresh action then spins until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio98292_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio98292/radio_playlist_468308_504518_98292";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    // The seed is handed over through the manager's static current-playlist slot before the intent
    // is sent.
    Radio98292_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio98292_track_files);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio98292_track_titles);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio98292_track_descriptions);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio98292_track_types);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
        "Radio98292_playlist.json");
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Hands the shown playlist over through the same static slot, then asks the manager to write it
   * to the JSON file.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.action.SAVE",
        null, this, Radio98292_PlaylistManager.class);
    intent.putExtra("com.galravik.usaclassicrockradio.PlaylistManager.extra.FILENAME",
        "Radio98292_playlist.json");
    Radio98292_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

// ======================================================================================
// Shuffle and repeat
// ======================================================================================

  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
    Playlist servicePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Applies the mode through the service and on the shown playlist, then stores the enum name
   * under REPEAT_MODE.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * App-wide preferences file holding the shuffle and repeat modes, separate from the per-activity
   * getPreferences file used for the list scroll.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.galravik.usaclassicrockradio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A saved preference wins; otherwise the shown playlist's mode, then the service's mode, and
   * SEQUENTIAL only when neither object exists.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    // default is sequential
    Playlist.ShuffleMode mode = null;
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    if (savedMode != null) {
      // valueOf throws IllegalArgumentException for a string that is not a constant name;
      // setShuffleMode writes name(), which always matches.
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL; // default value
      }
    }
    return mode;
  }

  /**
   * Loaded playlists start with the repeat mode saved under REPEAT_MODE, or off if none is saved.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    // valueOf throws for an unknown stored name; setRepeatMode stores name(), and "OFF" is the
    // default when nothing is stored.
    return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
  }

// ======================================================================================
// Save/restore list scroll position
// ======================================================================================

  private void restoreListScroll() {
    // Reads listIndex (default 0) from the per-activity preferences and scrolls there when the
    // layout manager exists.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Saves the first completely visible row, or 0 when none is fully visible (an empty list, or a
   * single row taller than the screen). It also saves the playback state name and current index
   * when a playlist exists. Nothing is saved without a layout manager.
   */
  private void saveListScroll() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0; // offset 0 will be restored
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Creates the adapter the first time and swaps the playlist into it afterwards, then restores
   * the scroll. An explicit autoplay index wins over autoPlayOnStart, and either plays only when
   * the service is stopped or paused on a different playlist. For example, AutoPlayTrack=3 with a
   * stopped service plays row 3, then clears both flags so row 0 is not also started.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio98292));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        final boolean shouldAutoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist);
        if (shouldAutoPlay) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (autoPlayOnStart) {
        final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean shouldAutoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist);
        if (shouldAutoPlay) {
          playTrack(0);
        }
      } else {
        // With no pending autoplay there is nothing to clear.
        return;
      }
      autoPlayOnStart = false;
    }
  }

// ======================================================================================
// Play tracks
// ======================================================================================

  private void playTrack(final int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the view makes the next updateNowPlaying write the new track's title.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindPending = true;
        // When not yet bound, the same play intent is used to bind; onServiceConnected then
        // refreshes the display.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  // called from onContextItemSelected()
  private void downloadAndPlayItem(final int position) {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        // Request codes come from IdGenerator.next() rather than a constant; the system treats
        // PendingIntents with matching request codes and equal intents as the same one.
        final int reqCode = IdGenerator.next();
        final Playlist item = playlist;
        final String title = audioItem.title;
        final Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.PLAY",
            null, this, AudioService.class);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", position);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", PLAYER_TYPE);
        if (item != null) {
          intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_ID", item.id);
        }
        intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_MANAGER_PREFIX",
            Radio98292_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
          intent.putExtra("com.galravik.usaclassicrockradio.extra.TITLE", title);
        }
        final Intent plIntent = Radio98292_PlaylistManager.createLoadIntent(this, "Radio98292_playlist.json");
        intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));
        PendingIntent pi = PendingIntent.getService(this, reqCode, intent, 0);
        // With the cache service bound the download starts directly; otherwise a DOWNLOAD intent
        // with AUTOPLAY true carries the PendingIntent. A null PendingIntent shows an error toast
        // instead.
        if (pi != null) {
          if (audioCacheService != null) {
            audioCacheService.startDownload(audioItem.uri, false, true, pi);
          } else {
            Intent i = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            i.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", audioItem.uri);
            i.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", true);
            i.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY_INTENT", pi);
            startService(i);
          }
          String event = getEventName();
          String label = getActivityTitleForAnalytics();
        } else {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
              .show();
        }
      }
    }
  }

  // Pause/stop do nothing if item is not the now playing track.
  // Called from onContextItemSelected().
  private void pauseItem(final int position) {
    if (audioService != null && playlist != null &&
        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
      audioService.playerType = PLAYER_TYPE;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPauseAction(),
          null, this, audioService.getClass());
      startService(intent);
    }
  }

  // called from onContextItemSelected()
  private void resumeItem(final int position) {
    // Acts only on the current row of the service's playlist, and sends the play action without a
    // TRACK_INDEX extra.
    if (audioService != null && playlist != null &&
        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
      audioService.playerType = PLAYER_TYPE;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      startService(intent);
    }
  }

  // called from onContextItemSelected()
  private void stopItem(final int position) {
    // For the row now playing in the service it stops playback and resets the row's cache order to
    // 0. Any other row only has its order reset, which needs the cache service. The list is
    // redrawn only when one of these happened.
    if (audioService != null && playlist != null) {
      boolean notifyDataSetChanged = false;
      if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = PLAYER_TYPE;
        audioService.setAutoPlay(false);
        audioService.stopPlayback();
        if (audioCacheService != null) {
          audioCacheService.setItemOrder(playlist.getUri(position), 0);
        }
        notifyDataSetChanged = true;
      } else if (audioCacheService != null) {
        audioCacheService.setItemOrder(playlist.getUri(position), 0);
        notifyDataSetChanged = true;
      }
      if (notifyDataSetChanged) {
        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        if (rvAdapter != null) {
          rvAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  // called from onContextItemSelected()
  private void downloadItem(final int position) {
    // Uses the bound cache service when available, otherwise starts it with a DOWNLOAD intent and
    // AUTOPLAY false; live streams and rows that are not downloadable are skipped.
    AudioItem item;
    Intent intent = null;
    if (playlist != null) {
      item = playlist.getItem(position);
      if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        if (audioCacheService != null) {
          audioCacheService.downloadFile(item.uri);
        } else {
          intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
          intent.putExtra("com.galravik.usaclassicrockradio.extra.AUTOPLAY", false);
        }
      }
    }
    if (intent != null) {
      startService(intent);
    }
  }

  // called from onContextItemSelected()
  private void cancelDownload(final int position) {
    // Needs the bound cache service; without it the call does nothing.
    if (playlist != null && audioCacheService != null) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        audioCacheService.cancelDownload(item.uri);
      }
    }
  }

  // called from onContextItemSelected()
  private void deleteDownload(final int position) {
    // Same routing as downloadItem but with the delete action, and with no downloadable or
    // live-stream check.
    AudioItem item;
    Intent intent = null;
    if (playlist != null) {
      item = playlist.getItem(position);
      if (item != null) {
        if (audioCacheService != null) {
          audioCacheService.deleteCached(item.uri);
        } else {
          intent = new Intent("com.galravik.usaclassicrockradio.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.galravik.usaclassicrockradio.extra.FROM_URI", item.uri);
        }
      }
    }
    if (intent != null) {
      startService(intent);
    }
  }

  // called from onContextItemSelected() in response to user choice
  private void getTrackInfo(final int position) {
    // The item must be stored before showDialog, because onPrepareDialog for the progress dialog
    // reads it to start the fetch.
    if (playlist != null) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        gettingTrackInfoItem = item;
        showDialog(DIALOG_GET_TRACKINFO_PROGRESS);
      }
    }
  }

// ======================================================================================
// Item Context menu (long-press on item)
// ======================================================================================

  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    AudioItem item;
    if (playlist != null && playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // group: track info
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setRingtone.
      if (ringtoneAllowed && hasTelephony()) {
        // group: ringtone
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        // group: notification sound
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        // group: alarm sound
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        // group: share
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * True only when both objects exist and the service's playlist counts as the same playlist as
   * the one shown.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

// ======================================================================================
// Options menu creation and handling
// ======================================================================================

  private boolean shareAllowed = true;

  private boolean ringtoneAllowed = false;

  private boolean notificationSoundAllowed = false;

  private boolean alarmSoundAllowed = false;

  /**
   * Decides in onCreateOptionsMenu whether the share item stays in the menu.
   */
  private boolean shareMenuVisible = true;

  /**
   * Runs on a background thread and reads the activity's fields directly through its activity
   * reference, which must be set before execute. It reconciles each row's cache entry with the
   * caching settings and, when the audio service is bound, with what is playing. It returns a
   * Boolean saying whether rows changed, and onPostExecute redraws the list.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio98292 activity;

    @Override
    protected final Object doInBackground(final Object[] params) {
      boolean needRedraw = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // The caching and download settings are read once per pass, so every row is judged by the
        // same values.
        boolean isDownloadEnabled = NetworkState.isCacheEnabled();
        boolean downloaderAvailable = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isNowPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, an empty AudioItem stands in for the
          // now-playing item, and the now-playing checks below are also gated on
          // isNowPlayingPlaylist.
          AudioItem nowPlayingItem = isNowPlayingPlaylist ?
              activity.audioService.getCurrentItem() :
              AudioItem.empty();

          AudioItem item;
          CacheItem ci;
          int i = 0;
          int size = activity.playlist.size();
          // isCancelled is checked for each row, so onStop's cancel(true) ends the pass early.
          for (i = 0, needRedraw = false; i < size && !isCancelled(); ++i) {
            item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
              if (activity.audioCacheService.containsItem(uri)) {
                ci = activity.audioCacheService.getCacheItem(uri);
                // A kept entry stays kept only while caching is enabled and its file exists in the
                // cache directory; otherwise keep is cleared.
                if (ci.keep) {
                  boolean shouldMarkPermanent = isDownloadEnabled && activity.isFileCached(ci.fileName);
                  if (!shouldMarkPermanent) {
                    activity.audioCacheService.setItemKeep(uri, false);
                    needRedraw = true;
                  }
                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean permanentBecauseAllowed = isDownloadEnabled && activity.isFileCached(ci.fileName);
                  if (permanentBecauseAllowed) {
                    activity.audioCacheService.setItemKeep(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  needRedraw = true;
                }
                // re-queue items still awaiting download
                CacheItem.CacheState state = ci.state;
                // Entries still QUEUED are requested again when downloads are allowed, skipping
                // live streams and rows that are not downloadable.
                if (downloaderAvailable && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // if the item is not playing now, fix state marked as playing
                  if (!isNowPlayingPlaylist || !isNowPlayingItem) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    needRedraw = true;
                  }
                }
              }
              // The current row's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused, and the row is skipped in any other state.
              if (isNowPlayingPlaylist && isNowPlayingItem) {
                CacheItem.CacheState state;
                AudioCacheService service;
                if (activity.audioService.isPlaying()) {
                  service = activity.audioCacheService;
                  state = activity.audioService.isStreaming()
                      ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else if (activity.audioService.isPaused()) {
                  service = activity.audioCacheService;
                  state = CacheItem.CacheState.PAUSED;
                } else {
                  // item is neither playing nor paused, nothing to sync
                  continue;
                }
                service.setItemStatus(uri, state);
                needRedraw = true;
              }
            }
          }
        } else {
          // no audio service, only sync download state
          AudioItem item;
          CacheItem ci;
          int i = 0;
          int size = activity.playlist.size();
          for (i = 0, needRedraw = false; i < size && !isCancelled(); ++i) {
            item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.containsItem(uri)) {
                ci = activity.audioCacheService.getCacheItem(uri);
                if (ci.keep) {
                  boolean markedPermanent = isDownloadEnabled && activity.isFileCached(ci.fileName);
                  if (!markedPermanent) {
                    activity.audioCacheService.setItemKeep(uri, false);
                    needRedraw = true;
                  }
                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isAvailable = isDownloadEnabled && activity.isFileCached(ci.fileName);
                  if (isAvailable) {
                    activity.audioCacheService.setItemKeep(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  needRedraw = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        // showing playlist before cache service is connected
        @SuppressWarnings("unused")
        AudioCacheService unused = activity.audioCacheService;
      }
      return needRedraw ? true : false;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      // doInBackground always returns a Boolean, so this cast holds.
      boolean redraw = (Boolean) result;

      // Skipped when cancelled or when the list view is gone.
      if (!isCancelled() && redraw && activity.recyclerView != null) {
        RecyclerView.Adapter adapt = activity.recyclerView.getAdapter();
        if (adapt != null) {
          adapt.notifyDataSetChanged();
        }
      }
    }
  }


// ======================================================================================
// Lifecycle handling
// ======================================================================================

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio98292_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Cancels a running fetch and clears the pending item so nothing shows the dialog again, then
   * drops the service reference; unbinding is left to onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * On returning from the stopped state an expandable playlist is refreshed: re-expanded if the
   * manager reports EXPANDED, or reloaded with a 24-hour limit if it reports SAVED; any other
   * status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      final PlaylistStatus status = Radio98292_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // load the saved playlist file
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
    // no operation
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Saves the list scroll and the playlist's state and current index on each pause.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListScroll();
    retainedForConfigChange = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The pending track-info item is saved so onCreate treats the dialog as showing; the scroll
   * offset is read from the dialog's ScrollView only while the dialog is shown.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollViewParent = trackInfoView.findViewById(R.id.scrollview);
      if (scrollViewParent != null) {
        trackInfoScrollY = scrollViewParent.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * The cache file names are set as soon as the service connects, before any other use; the
   * cache sync then starts.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    // The current cache file name is set and the old per-activity file merged before any other
    // use; a new CacheSyncTask gets its activity reference before execute, because doInBackground
    // reads it.
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio98292_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio98292.this;
      cacheSyncTask.execute();
    }

    // Clearing cacheBound lets the next onStart bind again.
    @Override
    public void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      cacheHolder = null;
    }
  };

  /**
   * Connection to AudioService; the service comes from the binder's serviceRef.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updateNowPlaying();
      // A paused service on this playlist makes the time display blink straight away.
      if (audioService != null && isPlayingPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      // The shown list and the service's list end up as one object: the activity adopts the
      // service's non-empty playlist when it counts as the same one, and hands over its own when
      // the service has none or an empty one. A non-empty list that is a different playlist is
      // left alone.
      if (playlist != null && audioService != null) {
        final Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          // make sure the one that the audio service is using is the same as the activity is showing
          if (playlist.isSamePlaylist(serviceList)) {
            playlist = serviceList;
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
              pa.setPlaylist(serviceList);
            }
          }
        } else {
          // service has either no playlist or an empty one so give it this one
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE;
          audioService.setAutoPlay(false);
        }
        // Pending autoplay is consumed here when the service connects after the playlist exists.
        // As in refreshPlaylistView, it plays only if the service is stopped, or paused on a
        // different playlist. An explicit track index wins over autoPlayOnStart, and both are
        // cleared once used.
        final boolean shouldAutoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !playlist.isSamePlaylist(serviceList));
        if (autoPlayTrackIndex >= 0) {
          if (shouldAutoPlay) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          if (shouldAutoPlay) {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Each BlinkTimer tick toggles the time view between visible and invisible; stopBlink stops the
   * timer and leaves the view visible.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (progressBlinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        progressBlinkOn = !progressBlinkOn;
      }
    }
  });

  /**
   * Shows the service's position and posts itself again 1000 ms later only while playing, so the
   * loop ends by itself when playback stops. A position of -1 shows "0:00", and the seek bar also
   * receives -1.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          final int progress = audioService.getPosition();
          if (progress != -1) {
            setTimeText(TimeFormatter.format(progress));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // setTimeText has already looked up timeCurrentView, so this post runs on that view
            // when the layout contains it.
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * With the menu item present the action view is expanded now and the flag is cleared; without it
   * the flag makes onCreateOptionsMenu expand it later.
   */
  private void showRefreshAction() {
    boolean resetProgress = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      resetProgress = true;
    }
    startProgressWhenReady = resetProgress;
  }

  /**
   * Collapses the spinner if the item exists and drops any deferred start.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Binds the audio service with a START intent unless a bind is bound or pending, and binds the
   * cache service unless it is bound. It registers the three receivers with the local broadcast
   * manager once per start and stop cycle, then updates the now-playing display, which does
   * nothing while audioService is null.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      Intent intent = new Intent("com.galravik.usaclassicrockradio.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", PLAYER_TYPE);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED");
      filter.addAction("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED");
      filter.addAction("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED");
      filter.addAction("com.galravik.usaclassicrockradio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.galravik.usaclassicrockradio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updateNowPlaying();
  }

  /**
   * Starts the blink timer that toggles the time view.
   */
  private void startBlink() {
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }

  /**
   * Acts only when the time view has been found, and leaves it visible.
   */
  private void stopBlink() {
    if (progressBlinker != null && timeCurrentView != null) {
      progressBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Acts only while the service plays this playlist. The title is written only when trackTitleView
   * is null, so after playTrack or onStop the service's now-playing text is shown again. The time
   * shows the position, or "0:00" for -1 or no track, and the one-second updater starts while
   * playing.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlayingPlaylist()) {
      final boolean active = audioService.hasTrack();
      if (active) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        final int progress = audioService.getPosition();
        setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      boolean playerIsPlaying = audioService.isPlaying();
      updatePlayPauseButtons(playerIsPlaying);
    }
  }

  /**
   * Zeroes the seek bar, which is looked up if needed, and resets the time text.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void setTimeText(final String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * statusText is updated even when the title view is missing, so the text survives recreation
   * through onSaveInstanceState.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync and unbinds both services. It then unregisters the receivers, drops the cached
   * views so they are looked up again, and collapses the refresh spinner.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio98292_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindPending = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  private int toolbarColor;

  /**
   * A toolbar text colour of -1 leaves the controls background unchanged; the icons are recoloured
   * either way.
   */
  @Override
  protected void onToolbarSwatchReady(final int toolbarTextColor, final int swatchTextColor) {
    if (toolbarTextColor != -1) {
      toolbarColor = toolbarTextColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(swatchTextColor);
  }

  /**
   * Keeps the share item as an action with its icon, or removes it. The refresh item is kept only
   * when needRefreshAction holds, and a refresh that started before the menu existed expands its
   * action now.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Refresh saves the scroll and re-expands the playlist. The shuffle items leave result false, so
   * the superclass also sees them, and the repeat items count as handled only when a playlist
   * exists.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean result = false;
    int id = item.getItemId();
    switch (id) {
      case R.id.refresh:
        saveListScroll();
        expandPlaylist();
        String event = getEventName();
        String label = getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      case R.id.share:
        // Share text prefers the service's now-playing text (unless it equals no_track) plus its
        // shareable uri, then the playlist's current item, then the station name. For example,
        // now-playing "X" with a shareable uri u gives listening_to("X") followed by a space and
        // u.
        String listeningText = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText;
          nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 &&
              !nowPlayingText.equals(getString(R.string.no_track))) {
            listeningText = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.hasShareableUri()) {
            if (listeningText.length() > 0) {
              listeningText += " ";
            }
            listeningText += item1.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          listeningText = buildListeningText(playlist.getCurrentItem());
        }
        if (listeningText.length() == 0) {
          listeningText = getString(R.string.listening_to, StationNames.getName(this, defaultTextColor));
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
        startActivity(sendIntent);
        result = true;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          result = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      default: // the framework will handle the result
        result = false;
        break;
    }
    // The superclass is asked only when no case here handled the item.
    return result || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The group id picks the action and the item id is the playlist row; an item id of -1 goes to
   * the superclass. Sound entries check write-settings first and storage second, and groups 14 and
   * 15 both play the row.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean result = true;
    int index = item.getItemId();
    if (index != -1) { // must be an index 0 or greater
      switch (item.getGroupId()) {
        case 1: // ringtone
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, index);
            } else {
              requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, index);
            }
          }
          break;
        case 2: // notification sound
          if (notificationSoundAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
            } else {
              requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, index);
            }
          }
          break;
        case 3: // alarm sound
          if (alarmSoundAllowed) {
            if (canWriteSettings()) {
              setSoundWithPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
            } else {
              requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, index);
            }
          }
          break;
        case 4: // share
          if (shareAllowed) {
            AudioItem audioItem = null;
            int errorId = 0;
            Intent sendIntent = null;
            if (playlist != null) {
              audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String listeningText;
                listeningText = buildListeningText(audioItem);
                if (listeningText.length() == 0) {
                  listeningText = getString(R.string.listening_to,
                      StationNames.getName(this, defaultTextColor));
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
              } else {
                errorId = R.string.error_could_not_get_selected_item;
              }
            } else {
              errorId = R.string.error_no_playlist;
            }
            if (errorId != 0) {
              Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;
        case 6: // track info
          getTrackInfo(index);
          break;
        case 11: // download and play
          downloadAndPlayItem(index);
          break;
        case 12: // download
          downloadItem(index);
          break;
        case 13: // cancel download
          cancelDownload(index);
          break;
        case 14:
        case 15: // play
          playTrack(index);
          String event = getEventName();
          String label = getActivityTitleForAnalytics();
          break;
        case 16: // pause
          pauseItem(index);
          break;
        case 17:
          resumeItem(index);
          break;
        case 18: // stop
          stopItem(index);
          break;
        case 19: // delete download
          deleteDownload(index);
          break;
        default: // action not recognized
          result = super.onContextItemSelected(item);
          break;
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * A negative position, such as a row no longer bound to an adapter position, is ignored.
   */
  @Override
  public void onItemClick(final int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    String event = getEventName();
    String label = getActivityTitleForAnalytics();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The broadcast manager is created first because onStart registers receivers with it. After the
   * views and saved state, an idle playlist manager leads to a manager load for an expandable
   * playlist or to a playlist built straight from resources; a busy manager gets no new request.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio98292_activity_title);

    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id from radio_controls instead of the stub's id.
      stub.setInflatedId(View.NO_ID);
      View root = stub.inflate();
      if (root == null) {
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

    if (defaultTextColor == -1) {
      defaultTextColor = StationNames.getStationId(this);
    }

    // True when the track-info dialog was showing or a fetch was pending, which makes the playlist
    // load ask for fresh data.
    boolean showingFromState = false;
    if (savedInstanceState != null) {
      showingFromState = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingFromState;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        showingFromState = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Recreation, which restores saved state, and notification launches do not start playback
    // again.
    autoPlayOnStart = (savedInstanceState == null && !fromNotification);

    if (!Radio98292_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio98292_track_types, R.array.Radio98292_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A 0 max age is used when track info was showing; otherwise a saved file up to 86400000
        // ms (24 hours) old is accepted.
        loadPlaylist(showingTrackInfo || showingFromState ? 0 : 86400000L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio98292/radio_playlist_468308_504518_98292";
        expander = expander.fromResources(this,
          R.array.Radio98292_track_files, R.array.Radio98292_track_titles,
          R.array.Radio98292_track_descriptions, R.array.Radio98292_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, the expandable flag is computed only on a fresh start, since a
      // restored state already carries it.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio98292_track_types, R.array.Radio98292_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio98292_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyToolbarColor use the toolbar theme's colours.
    applyToolbarColor(-1);
  }

  /**
   * The info dialog's OK and cancel both clear showingTrackInfo. Cancelling the progress dialog
   * cancels the running task and discards the dialog; with no task yet it does nothing.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    ProgressDialog progress = null;
    switch (id) {
      case DIALOG_TRACKINFO:
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GET_TRACKINFO_PROGRESS:
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GET_TRACKINFO_PROGRESS);
            }
          }
        });
        dialog = progress;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * For the info dialog, each of artist, album, year, status and description shows its heading,
   * divider and text only when its string is non-empty; a missing title shows track_has_no_title.
   * For the progress dialog, preparing it starts the fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACKINFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View line, heading;
        TextView textView;
        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // scrollTo is posted so it runs after the new text is laid out, restoring the saved
              // offset.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GET_TRACKINFO_PROGRESS) {
      // The fetch is driven from here, so gettingTrackInfoItem must be set before showDialog. A
      // null item posts TrackInfoErrorHandler instead of starting a task.
      final AudioItem item = gettingTrackInfoItem;
      if (item != null) {
        // A live stream is fetched with StreamInfoTask2 unless its uri equals lastBadHtml, in
        // which case empty info is shown at once.
        if (item.type.isLiveStream()) {
          boolean isNew = isNewHtml(item.uri);
          if (isNew) {
            gettingTrackInfoItem = item;
            TrackInfoLoadHandler callback = new TrackInfoLoadHandler(this, item);
            final StreamInfoTask2 liveTask = new StreamInfoTask2(callback);
            trackInfoTask = liveTask;
            liveTask.execute(item.uri);
          } else {
            TrackInfo info = TrackInfo.empty();
            fetchTrackInfo(item, info);
          }
        } else {
          gettingTrackInfoItem = item;
          TrackMetadataHandler callback = new TrackMetadataHandler(this, item);
          // Assets are read through a file descriptor; any other item is fetched from its uri with
          // StreamInfoTask.
          if (item.isAsset()) {
            final AssetInfoTask assetTask = new AssetInfoTask(callback);
            trackInfoTask = assetTask;
            AssetFileDescriptor afd = null;
            try {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              String filename;
              // A non-empty folder is prefixed, so folder "audio" and uri "a.mp3" open
              // "audio/a.mp3"; otherwise the uri is the asset path.
              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + uri;
              } else {
                filename = uri;
              }
              afd = getAssets().openFd(filename);
              assetTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (mainHandler != null) {
                mainHandler.post(new TrackInfoFallbackHandler(this, item));
              }
            }
          } else {
            final StreamInfoTask streamTask = new StreamInfoTask(callback);
            trackInfoTask = streamTask;
            streamTask.execute(item.uri);
          }
        }
      } else if (mainHandler != null) {
        mainHandler.post(new TrackInfoErrorHandler(this));
      }
    }
  }

  /**
   * Play hands the shown playlist to the service and plays its current index, or 0 without a
   * playlist. Previous and next go to the service only while it plays this playlist; otherwise
   * they just move the list's selection and redraw it.
   */
  @Override
  public void onClick(final View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        final Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        // Whatever getCurrentIndex returns is sent, including -1 when no row is current.
        int index = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.galravik.usaclassicrockradio.extra.TRACK_INDEX", index);
        intent.putExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE", PLAYER_TYPE);
        startService(intent);
        String event = getEventName();
        String label = getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isPlayingPlaylist()) {
        final Intent intent = new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        if (rvAdapter != null) {
          rvAdapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        final Intent intent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        if (rvAdapter != null) {
          rvAdapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        String shuffleOn = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOn);
      } else {
        String shuffleOff = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOff);
      }
    } else if (id == R.id.indicator_repeat) {
      // A null repeat mode or a missing playlist counts as OFF, so the cycle OFF, ONE_TRACK,
      // ALL_TRACKS, OFF starts at ONE_TRACK.
      Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeat) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service plays this playlist. State changes update the
   * buttons, blink and progress and redraw the rows; position, text and error broadcasts update
   * the time or title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      boolean playingPlaylist = isPlayingPlaylist();
      if (!playingPlaylist) {
        return;
      }
      if ("com.galravik.usaclassicrockradio.broadcast.STATE_CHANGED".equals(action)) {
        String stateInfo = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.STATE");
        int playerType = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.PLAYER_TYPE",
            0);
        // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateInfo);
        switch (state) {
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlink();
            // On stop the title is cleared unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          case Playing:
            updateNowPlaying();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        if (rvAdapter != null) {
          rvAdapter.notifyDataSetChanged();
        }
      } else if ("com.galravik.usaclassicrockradio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0 and shows "0:00".
          int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.galravik.usaclassicrockradio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.galravik.usaclassicrockradio.broadcast.TRACK_CHANGED".equals(action)) {
        ; // nothing to do
      } else if ("com.galravik.usaclassicrockradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. Non-empty text that arrives while the service is stopped and
        // the title is not already no_track is blanked instead.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track); // blank text shows "no track"
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.galravik.usaclassicrockradio.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.galravik.usaclassicrockradio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Broadcast receiver to get status changes from SetRingtoneService.
   * Right now the receiver does nothing.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (!"com.galravik.usaclassicrockradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.galravik.usaclassicrockradio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Load and expand results both install the manager's current playlist with the saved repeat mode
   * and the current shuffle mode, attach it to the service and refresh the list. A failed load
   * starts an expand, and an ERROR_EXPANDING status hides the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      boolean isActionPlaylistLoaded =
          "com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);

      if (isActionPlaylistLoaded) {
        // Loaded lists always get the saved repeat mode and the current shuffle mode. They are
        // saved back, and the service receives them again when it had none or had this one.
        boolean wasPlaying = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Both modes are read before the field is replaced, so a missing shuffle preference falls
        // back to the previous playlist's mode.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist pl = Radio98292_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }
          updateNowPlaying();
          if (audioService != null && isPlayingPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      } else if ("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Computed before the field is replaced, so it compares the service's playlist with the
        // previous list; the manager already saves after expanding, so no save is sent here.
        boolean wasPlaying = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist pl = Radio98292_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(playlist);
          refreshPlaylistView();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }
        }
        // The spinner started by expandPlaylist stops here, and also on an ERROR_EXPANDING status.
        hideRefreshAction();
      } else if ("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        ; // nothing to do
      } else if ("com.galravik.usaclassicrockradio.Radio98292.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString = intent.getStringExtra(
            "com.galravik.usaclassicrockradio.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a STATUS extra that is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }
}
