/*
 * Holds a station's ordered audio items and the index of the current one, and moves that index
 * forward or back under the repeat and shuffle rules. PlaylistExpander builds a Playlist in one
 * pass, replacing each remote .pls entry of the parallel resource arrays with the streams it
 * lists; another thread can cancel it while it fetches. PlaylistLoader writes one Playlist to a
 * private JSON file and reads it back, and each loader runs at most one load or save. Items are
 * only added while building or loading, so after that the list is fixed and currentIndex is either
 * -1 or a valid position.
 */
package com.galravik.usaclassicrockradio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * A station's list of audio items with its current position and its repeat and shuffle modes. The
 * owning station's class name is its id; the station and AudioService share one instance.
 */
public class Playlist {
    /**
     * Read only by advance on an AUTOMATIC move: OFF stops at the end, ONE_TRACK stays on the
     * current item, ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE picks a random other item in advance once there are at least two items; with one
     * item it behaves like SEQUENTIAL.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Stored by name on save and restored on load only when present, so a null expandMode comes
     * back as null.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is the user's next; AUTOMATIC is the move when a track ends, which repeat modes
     * govern.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and created lazily by prepare(); advance calls prepare() first, so
     * shuffling works even if nothing called it earlier.
     */
    private static Random random;

    /**
     * Together with name, the identity that isSamePlaylist compares; saved and loaded with the
     * JSON file.
     */
    public String id;
    public String name;
    public String folder;
    public String author;
    public String description;
    public String genre;
    public String website;
    public String annotation;
    public String title;
    public String baseUrl;
    public String prefix;
    public String suffix;
    public String artwork;
    public String category;
    public String version;
    public String creator;
    public String imageUrl;
    public String filename;
    public String location;
    public String info;
    public String image;
    public String sourceId;
    public String sourceTitle;
    public String sourceName;
    public String sourceType;
    public String type;
    public String options;
    public String stationName;
    public String stationUrl;
    public String rootDir;
    public String filter;
    public String extension;
    public String sortOrder;
    public String originUrl;
    public String link;
    public String artist;
    public String album;
    public String year;
    public String time;
    public String imageFilename;
    public String streamUrl;
    public String country;
    public String station;
    public String source;
    public ExpandMode expandMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not saved or loaded, so every new or loaded instance starts Stopped; the adapter reads it to
     * draw the current row as playing, preparing or paused.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.fromJson; no public method adds or
     * removes items, so positions stay stable once built.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current item; every write goes through setCurrentIndex, advance or previous, and
     * each keeps it -1 or in range.
     */
    private int currentIndex = -1;

    /**
     * Sets up what playlists share: the random source of shuffling.
     */
    public static synchronized void prepare() {
        // The check runs under the class lock, so concurrent first callers create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A station's playlist is expandable when its arrays hold a remote playlist to fetch.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // Walks the types and files arrays together up to the shorter length; a PLAYLIST entry
        // with an empty file does not count, so an array holding only such entries gives false.
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same station's playlist, whether or not it is the same instance.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two different instances match only when both have the same non-null id and their names
        // are equal or both null; a null id matches nothing but the instance itself.
        return other != null && (other == this || (id != null && id.equals(other.id)
                && (name == null ? other.name == null : name.equals(other.name))));
    }

    /**
     * This very instance.
     */
    public boolean matches(Object other) {
        // Unlike isSamePlaylist, a freshly loaded copy of the same station does not match.
        return other == this;
    }

    public int size() {
        return items.size();
    }

    /**
     * The one range check that getItem, setCurrentIndex and isCurrentIndex rely on; on an empty
     * list every index is invalid.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range positions, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range value, such as 5 on a three-item list, clears the selection to -1
        // instead of being clamped.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // With currentIndex at -1 this is false for every position, so no row shows as current.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Equality is left to AudioItem.isSameAs; if several items compare equal, the first
            // one wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, and a null uri argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next item: a random other one when shuffling, else the following one. At the
     * end a manual move wraps around; an automatic one wraps only when repeating all, and repeating
     * one track stays on it. Returns false when there is nothing to move to.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds only on an automatic move and only when something is current; a manual
        // next still moves, and with currentIndex at -1 the repeat mode is ignored.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next;
        // A single item leaves no other item to pick, so shuffle falls back to the sequential
        // branch, which wraps or stops at the end.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            prepare();
            // Draws again until the pick differs from the current index; with currentIndex at -1
            // the first draw is always accepted, and on two items each draw has an even chance of
            // being repeated.
            do {
                next = random.nextInt(items.size());
            } while (next == currentIndex);
        } else {
            // From -1 this gives 0, so the first advance starts at the first item.
            next = currentIndex + 1;
            if (next >= items.size()) {
                // Example with three items on index 2: next is 3; an automatic move with OFF or
                // ONE_TRACK returns false and leaves the index on 2, while a manual move or
                // ALL_TRACKS goes to 0.
                if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = 0;
            }
        }
        // Reached only when a move happened, so a false return never changes the index.
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the previous item, from the first to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // From 0, or from -1, it wraps to the last item: with three items, 0 gives 2 and 2
            // gives 1. Shuffle and repeat modes play no part here.
            currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
        }
    }

    /**
     * Builds a playlist: on a station from its resource arrays, in its manager from a playlist's id
     * and name, fetching each remote playlist that the arrays list and putting its streams in its
     * place.
     */
    public static class PlaylistExpander {
        public String id;
        /**
         * Becomes the built Playlist's name, and also its folder when folder is null.
         */
        public String path;
        public String author;
        public String description;
        public String genre;
        public String website;
        public String annotation;
        public String title;
        public String baseUrl;
        /**
         * The playlist's folder when it differs from its path.
         */
        public String folder;
        public String prefix;
        public String suffix;
        public String artwork;
        public String category;
        public String version;
        public String creator;
        public String imageUrl;
        public String filename;
        public String location;
        public String info;
        public String image;
        public String sourceId;
        public String sourceTitle;
        public String sourceName;
        public String sourceType;
        public String type;
        public String options;
        public String stationName;
        public String stationUrl;
        public String rootDir;
        public String filter;
        public String extension;
        public String sortOrder;
        public String originUrl;
        public String link;
        public String artist;
        public String album;
        public String year;
        public String time;
        public String imageFilename;
        public String streamUrl;
        public String country;
        public String station;
        public String source;
        public ExpandMode expandMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /**
         * Collected by expand() and copied into each Playlist by build(); it is never cleared, so
         * every build() call sees the same items.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Uses the loader's states: PENDING until expand starts, RUNNING during it, then FINISHED,
         * FAILED or CANCELLED. Volatile, so a cancel() made on another thread is seen by the loop
         * in expand.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The connection that fetchPls has open, kept so cancel() can disconnect it; null whenever
         * no fetch is in progress.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        /**
         * The name is kept as path, which build() turns into the playlist's name.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.path = name;
        }

        /**
         * Adds the entries of the four parallel arrays (files, titles, descriptions, types).
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            // The four arrays are parallel: one entry is read at the same index in each.
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds the entries of the arrays; a remote playlist among them is fetched and replaced by
         * the streams it lists, named by the entry's title, else by the title the playlist gives.
         * A playlist that can't be fetched or read fails the whole expansion.
         */
        public PlaylistExpander expand(String[] urls, String[] titles, String[] descriptions, String[] trackTypes) {
            // Runs at most once: a second call, or a call after cancel(), adds nothing and returns
            // at once.
            if (state != PlaylistLoader.LoaderState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < urls.length; i++) {
                    // Each index must exist in all four arrays; a shorter titles, descriptions or
                    // types array throws an index exception, which the catch below turns into
                    // FAILED.
                    AudioItem.Type type = AudioItem.Type.fromName(trackTypes[i]);
                    if (type != AudioItem.Type.PLAYLIST) {
                        // Entries that are not playlists are kept as they are, in array order.
                        items.add(new AudioItem(urls[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    // Blocks on the network; an IOException here ends the whole loop, including
                    // entries not yet reached.
                    TreeMap<Integer, String[]> entries = fetchPls(urls[i]);
                    // A cancel() that came after the fetch returned still stops the loop here,
                    // before that playlist's streams are added.
                    if (state == PlaylistLoader.LoaderState.CANCELLED) {
                        return this;
                    }
                    for (String[] entry : entries.values()) {
                        // The resource title wins when it is non-empty; otherwise the .pls Title
                        // is used, which is an empty string when the file gave none.
                        String title = titles[i].length() > 0 ? titles[i] : entry[1];
                        // Streams are added in ascending entry number, which is the TreeMap's
                        // order.
                        items.add(new AudioItem(entry[0], title, descriptions[i], AudioItem.Type.STREAM));
                    }
                }
                // Only RUNNING moves on, so a cancel() that arrived during the last step keeps the
                // state CANCELLED.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // If cancel() disconnected the connection, the resulting IOException lands here,
                // but the state stays CANCELLED because only RUNNING is changed to FAILED.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        /**
         * Reads a .pls playlist: File{n}= gives a stream, Title{n}= its title. One without streams
         * is an error.
         */
        private TreeMap<Integer, String[]> fetchPls(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before the request is made, so a cancel() during the connect or the read
            // can disconnect it.
            connection = conn;
            // Ten-second limits on connecting and on each read, so a stalled server ends in an
            // IOException instead of blocking the expansion indefinitely.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            try {
                // Any final status other than 200 is an error that fails the whole expansion.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    int eq = line.indexOf('=');
                    // Keys are compared in lower case, so File1, FILE1 and file1 are the same key;
                    // a line without '=', or starting with it, gets an empty key and is ignored.
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(java.util.Locale.ROOT) : "";
                    // 0 marks a File line and 1 a Title line, matching the slot in the two-element
                    // array; any other key, such as NumberOfEntries or Version, gives -1.
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                    if (field >= 0) {
                        try {
                            // The number follows the fixed prefix: for 'File3=...' the key is
                            // 'file3' and substring(4) is '3'. Keys such as 'file' or 'filename'
                            // fail to parse and are skipped.
                            int n = Integer.parseInt(key.substring(field == 0 ? 4 : 5));
                            // Both lines of one number fill the same array in either order; a
                            // number with only a Title keeps a null file and is dropped below. A
                            // repeated key overwrites the earlier value.
                            entries.computeIfAbsent(n, k -> new String[] {null, ""})[field] = line.substring(eq + 1).trim();
                        } catch (NumberFormatException ignored) {
                            // not a numbered entry
                        }
                    }
                }
            } finally {
                // Runs on success and on every throw, and clears the field so a later cancel()
                // does not touch a finished connection.
                conn.disconnect();
                connection = null;
            }
            // Drops numbers that had a Title but no File, or a File with an empty value.
            entries.values().removeIf(entry -> entry[0] == null || entry[0].length() == 0);
            // Empty here means the response had no usable File lines, and this throws, failing the
            // expansion instead of adding nothing for that entry.
            if (entries.isEmpty()) {
                throw new IOException("No streams in " + url);
            }
            return entries;
        }

        public void cancel() {
            // The state is set before the disconnect, so expand sees CANCELLED once the blocked
            // fetch throws. This works from any state, even after a finished expansion, and then
            // makes build() return null.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // The field is read once into a local because fetchPls may set it to null at the same
            // moment.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // PENDING, RUNNING and FINISHED all give a playlist, so build() before expand() gives
            // an empty one, and build() during expand() gives the items collected so far.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = path;
            playlist.folder = folder != null ? folder : path;
            playlist.author = author;
            playlist.description = description;
            playlist.genre = genre;
            playlist.website = website;
            playlist.annotation = annotation;
            playlist.title = title;
            playlist.baseUrl = baseUrl;
            playlist.prefix = prefix;
            playlist.suffix = suffix;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.version = version;
            playlist.creator = creator;
            playlist.imageUrl = imageUrl;
            playlist.filename = filename;
            playlist.location = location;
            playlist.info = info;
            playlist.image = image;
            playlist.sourceId = sourceId;
            playlist.sourceTitle = sourceTitle;
            playlist.sourceName = sourceName;
            playlist.sourceType = sourceType;
            playlist.type = type;
            playlist.options = options;
            playlist.stationName = stationName;
            playlist.stationUrl = stationUrl;
            playlist.rootDir = rootDir;
            playlist.filter = filter;
            playlist.extension = extension;
            playlist.sortOrder = sortOrder;
            playlist.originUrl = originUrl;
            playlist.link = link;
            playlist.artist = artist;
            playlist.album = album;
            playlist.year = year;
            playlist.time = time;
            playlist.imageFilename = imageFilename;
            playlist.streamUrl = streamUrl;
            playlist.country = country;
            playlist.station = station;
            playlist.source = source;
            playlist.expandMode = expandMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The new playlist gets its own list holding the same AudioItem objects, and its
            // currentIndex stays -1.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Saves a playlist to a private JSON file with the time of saving, and loads it back.
     */
    public static class PlaylistLoader {
        /**
         * Shared with PlaylistExpander. In a loader, FINISHED and FAILED are final: start() leaves
         * only PENDING, and finish() changes only RUNNING.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a thread polling isRunning or hasFailed sees the latest value; changes go
         * through the synchronized start and finish.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the constructor for save, or by load; set to null when a load meets content that
         * can't be read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * The constructor for save(), which reads this playlist's fields directly, including its
         * private items and currentIndex.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; one that can't be read as
         * a playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader that has already run, or is running, returns without reading anything.
            if (!start()) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                // The whole file is read into memory and decoded as UTF-8 before it is parsed.
                JSONObject json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                // Required: a file without a timestamp is a JSONException, and the load fails.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                playlist = null;
                finish(LoaderState.FAILED);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist result = new Playlist();
            // The null fallback gives null for a missing key, which matches save(), where put()
            // with a null value leaves the key out.
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.folder = json.optString("folder", null);
            // Required: a missing key throws JSONException, and a name that is not a constant
            // throws IllegalArgumentException; both make load fail.
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Optional, because save() writes it only when it is set.
            if (json.has("expandMode")) {
                result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            }
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Each item needs a uri and a type; one bad item fails the whole load.
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                result.items.add(item);
            }
            // Must come after the items are added, because setCurrentIndex checks the range
            // against them: an index saved as 2 on a three-item list survives, and one beyond the
            // list becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        /**
         * Writes the playlist, stamped with the time now; a file that can't be written is left as
         * it was.
         */
        public void save(Context context, String filename) throws IOException {
            // The same one-shot guard as in load.
            if (!start()) {
                return;
            }
            try {
                JSONObject o = new JSONObject();
                // Milliseconds since the epoch; load() returns it in timestamp.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                if (playlist.expandMode != null) {
                    o.put("expandMode", playlist.expandMode.name());
                }
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // put() with a null value leaves that key out, so a null title or artist is
                    // absent from the item's object.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                o.put("items", array);
                // The data goes to a side file first and is renamed over the target, so a failed
                // or partial write never replaces the existing file.
                String temp = filename + ".tmp";
                try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                // getFileStreamPath gives the File behind each private name, so the rename stays
                // inside the app's files directory.
                if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Cannot write " + filename);
                }
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Synchronized, so two threads calling load or save together cannot both see PENDING.
         */
        private synchronized boolean start() {
            if (state != LoaderState.PENDING) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Changes only a RUNNING state, so the first outcome is the one that stays.
         */
        private synchronized void finish(LoaderState end) {
            if (state == LoaderState.RUNNING) {
                state = end;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at the end of the stream; the output buffer grows as
            // needed.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
