/*
 * Loads a saved playlist file, builds an expanded playlist from four string-array resources, and
 * saves a playlist, each on request by intent, and reports results through local broadcasts.
 * Intents run one at a time on the IntentService worker thread through onHandleIntent, while
 * cancel intents are caught in onStartCommand on the main thread and flag the running loader or
 * expander. Progress is kept as a PlaylistStatus both in a field and in private SharedPreferences,
 * so static helpers such as readStatus and isExpanding can query it through any ContextWrapper.
 * The static currentPlaylist is shared state: LOAD and EXPAND replace it, EXPAND and SAVE read it,
 * and other classes can set or read it directly.
 */
package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97143_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built on this prefix, which getActionPrefix exposes;
     * extras use EXTRA_PREFIX, which lacks the Radio97143 segment.
     */
    private static final String ACTION_PREFIX = "com.galravik.usaclassicrockradio.Radio97143.PlaylistManager.";
    /**
     * Private preferences file where setStatus persists the status under STATUS_KEY.
     */
    private static final String PREF_NAME = "com.galravik.usaclassicrockradio.Radio97143.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so they stay within this
     * app's process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.galravik.usaclassicrockradio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String STATUS_KEY = "STATUS";

    //-----------------------------------------------------------------------------------------------------------------

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * loader and expander are replaced for each operation and are touched from onStartCommand and
     * onDestroy while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives any one service instance and is reachable through getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;

    //-----------------------------------------------------------------------------------------------------------------

    public Radio97143_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio97143_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with max age 0, which makes loadPlaylist skip the freshness check; the
     * 24-hour default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio97143_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }


    /**
     * Returns the saved playlist only when it was read and is fresh enough. Stale, missing and
     * unreadable files return null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * read also returns null but leaves the status unchanged.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // The time is taken before reading, so the age is measured from when the load
                // started.
                long timeNow = System.currentTimeMillis();

                loader.load(this, playlistFileName);

                    if (!loader.isCancelled() && !loader.hasFailed()) {
                        long playlistAge = timeNow - loader.timestamp;
                        // Example with maxAgeMillisecs 86,400,000 (24 h): a file stamped 25 h ago
                        // has age 90,000,000 and is STALE, and a timestamp in the future gives a
                        // negative age, also STALE; a maxAgeMillisecs of 0 or less accepts any
                        // age.
                        if (maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent stores the list in
                            // currentPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                        }

                    } else if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other read failures, so receivers of
                // PLAYLIST_NOT_LOADED see NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the persisted status, so callers need only a ContextWrapper and not the service
     * instance; with no saved value it returns UNKNOWN. The stored text must be a PlaylistStatus
     * constant name, which writeStatus ensures by storing name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist and a null or empty name are rejected; these and an IOException all end in
     * ERROR_SAVING plus an error broadcast carrying fileName, and only success broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for saving; because status is SAVING, onDestroy leaves
            // this save alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field, used by broadcastError and onDestroy, and the stored copy, used by
     * readStatus, in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String statusKey, PlaylistStatus newStatus) {

        SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();

            if (edit != null) {
                edit.putString(statusKey, newStatus.name());
                // commit writes synchronously, so a readStatus call right after setStatus sees the
                // new value.
                edit.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status tells receivers which failure occurred, for example CANCELLED_LOADING
        // versus ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true : false;
    }

    /**
     * These helpers read the persisted status, so they reflect the last recorded state even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any onHandleIntent call, so every broadcast helper has a manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // A running save is left alone; only a pending or running load is flagged as cancelled, by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                //--------------------------------------------------------------------------------------------

                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // The default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L));

                // A null or empty name fails before any read, with status ERROR_LOADING.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist list = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation wins over the read's result: even a loaded list is dropped and
                    // CANCELLED_LOADING is broadcast. The expander is checked too, because a
                    // CANCEL flags both.
                    if (cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (list != null) {
                        if (list != null) {
                            //---------------------------------------------------------------------------------

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only after a successful load that was
                            // not cancelled.
                            currentPlaylist = list;

                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, (currentPlaylist != null)
                                    ? currentPlaylist.id : "");

                            broadcastManager.sendBroadcast(broadcastIntent);

                            //--------------------------------------------------------------------------------------
                        }
                    } else {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // This is whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

                //-----------------------------------------------------------------------------------------------------
            } else if (ACTION_EXPAND.equals(action)) {
                //-----------------------------------------------------------------------------------------------------

                setStatus(PlaylistStatus.EXPANDING);

                //--------------------------------------------------------------------------------------

                // Playlist being given to us is what we will potentially be replacing...

                Playlist thisPlaylist = currentPlaylist;

                // Expansion needs an existing playlist to build on; without one it fails at once.
                if (thisPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist newPlaylist = null;

                String playlistId = (thisPlaylist != null) ? thisPlaylist.id : null;

                // All four resource ids are needed: the default 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // The save flag counts only when fileName is not the empty string; a missing name
                // still reads the flag, and savePlaylist then rejects the null name with
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                // A CANCEL that arrived before this intent ran stops expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ((thisPlaylist != null) ? thisPlaylist.id : null));
                } else {

                    if (thisPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the old playlist's id and name.
                            expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.name);

                            if (expander != null) {
                                String pathList[] = resources.getStringArray(filesResId);
                                String titlesList[] = resources.getStringArray(titlesResId);
                                String descriptionList[] = resources.getStringArray(descriptionsResId);
                                String trackTypesList[] = resources.getStringArray(trackTypesResId);

                                // Carries over the metadata so the expanded list keeps the same
                                // author, description, genre and website.
                                expander.author = thisPlaylist.author;
                                expander.description = thisPlaylist.description;
                                expander.genre = thisPlaylist.genre;
                                expander.website = thisPlaylist.website;
                                newPlaylist = expander.expand(pathList, titlesList, descriptionList, trackTypesList).build();
                            }
                        }
                    }
                }

                // A cancel during expansion discards the result and reports CANCELLED_EXPANDING
                // with the old playlist's id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the newly built playlist; currentPlaylist still refers
                    // to the one being replaced at this point.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        //---------------------------------------------------------------------------------

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Overwriting current playlist...

                        currentPlaylist = newPlaylist;

                        // Receivers get the id of the new list, which is now currentPlaylist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, (newPlaylist != null) ? newPlaylist.id : "");

                        broadcastManager.sendBroadcast(broadcastIntent);

                        //--------------------------------------------------------------------------------------
                    }

                    // Saving comes last, so the status moves from EXPANDED to SAVING, then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, fileName);
                    }

                } else {
                    // newPlaylist is null here if getResources returned null or the build produced
                    // null; the old currentPlaylist stays in place.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                //-----------------------------------------------------------------------------------------------------

            } else if (ACTION_SAVE.equals(action)) {
                //-----------------------------------------------------------------------------------------------------

                setStatus(PlaylistStatus.SAVING);

                // Saves whichever list is current; a null one ends in ERROR_SAVING through
                // savePlaylist.
                Playlist playlistToSave = currentPlaylist;

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, fileName);
                //-----------------------------------------------------------------------------------------------------

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // IntentService runs intents one at a time on its worker thread, so a CANCEL queued behind
        // a running load or expand would arrive too late; it is acted on here on the main thread,
        // then still passed to super, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which cancels again any pending or
                // running loader or expander, except during a save.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
