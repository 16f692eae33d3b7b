/*
 * Keeps one cache file's entries in insertion order, guarded by the map's own lock. Every setter
 * finds or adds its entry with entryFor, changes it, and calls trim, which drops the oldest
 * removable entries while the map is over capacity. The files of dropped entries are deleted and
 * reported by reportRemoved only after the lock is released, and status changes reach
 * statusListener the same way, so listeners never run under the lock. write and read convert to
 * and from a JSON object holding one "entries" array, and mergeFrom copies in the entries another
 * map has that this one lacks.
 */
package com.galravik.usaclassicrockradio;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache of one cache file: for each URI key, the path of its cached file, whether the
 * file is kept, its order and its state. When it holds more than {@code capacity} entries, the
 * oldest ones that are neither kept nor being downloaded are dropped and their files deleted. It
 * is written to and read from a file as JSON.
 */
public class AudioCacheMap {
    /**
     * Told when an entry is dropped: from is its URI, to the path of its file, result whether the
     * file was deleted.
     */
    public interface RemovalListener {
        void onRemoved(String from, String to, boolean result);
    }

    /**
     * With capacity 0, each setter's trim drops every other entry that is neither kept, queued nor
     * downloading; only the entry just changed survives.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Public and not synchronized; it is read outside the lock when a status actually changes.
     */
    public StatusListener statusListener;
    public RemovalListener removalListener;

    private final int capacity;
    // Insertion order, so the first entry is the oldest.
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    private static class Entry {
        /**
         * An empty path means no file yet; setters turn null into "", so hasFile and reportRemoved
         * can test length without a null check.
         */
        String path = "";
        boolean keep;
        /**
         * Stored and saved, but trim ignores it: eviction goes by insertion order alone.
         */
        int order;
        CacheItem.CacheState state = CacheItem.CacheState.NONE;

        Entry copy() {
            Entry entry = new Entry();
            entry.path = path;
            entry.keep = keep;
            entry.order = order;
            entry.state = state;
            return entry;
        }
    }

    public AudioCacheMap(int capacity, RemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    public synchronized boolean contains(String from) {
        // Every getter treats a null key as absent instead of passing it to the map.
        return from != null && entries.containsKey(from);
    }

    public synchronized boolean hasFile(String from) {
        Entry entry = from != null ? entries.get(from) : null;
        return entry != null && entry.path.length() > 0;
    }

    public synchronized String getPath(String from) {
        Entry entry = from != null ? entries.get(from) : null;
        return entry != null ? entry.path : "";
    }

    public void setPath(String from, String path) {
        List<String[]> removed;
        synchronized (this) {
            // A null path is stored as "", so the entry then counts as having no file.
            entryFor(from).path = path != null ? path : "";
            removed = trim(from);
        }
        reportRemoved(removed);
    }

    /**
     * A path in the cache directory that no file has yet, ending in the extension of the URI's
     * last path segment, if it has one.
     */
    public String newPath(String from) {
        String extension = "";
        if (from != null) {
            String name = from;
            int end = name.length();
            int query = name.indexOf('?');
            if (query >= 0) {
                end = query;
            }
            int fragment = name.indexOf('#');
            if (fragment >= 0 && fragment < end) {
                end = fragment;
            }
            name = name.substring(0, end);
            name = name.substring(name.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            if (dot > 0 && dot < name.length() - 1) {
                extension = name.substring(dot);
            }
        }
        File file;
        // Random UUID names are drawn until one is not present in the directory; only existence is
        // checked, and no file is created here.
        do {
            file = new File(getDirectory(), UUID.randomUUID().toString() + extension);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    public String getDirectory() {
        // Built again on every call under external storage; this method does not create the
        // directory.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.galravik.usaclassicrockradio/cache/audio").getAbsolutePath();
    }

    public String getFileName(String from) {
        return baseName(getPath(from));
    }

    public synchronized CacheItem getItem(String from) {
        Entry entry = from != null ? entries.get(from) : null;
        if (entry == null) {
            return CacheItem.empty();
        }
        // The item carries only the file's base name, not its full path.
        return new CacheItem(baseName(entry.path), entry.keep, entry.state);
    }

    public synchronized CacheItem.CacheState getStatus(String from) {
        Entry entry = from != null ? entries.get(from) : null;
        return entry != null ? entry.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String from, CacheItem.CacheState state) {
        // A null order leaves the entry's order as it was.
        setOrderAndStatus(from, null, state);
    }

    public void setKeep(String from, boolean keep) {
        List<String[]> removed;
        synchronized (this) {
            entryFor(from).keep = keep;
            removed = trim(from);
        }
        reportRemoved(removed);
    }

    public void setOrder(String from, int order) {
        List<String[]> removed;
        synchronized (this) {
            entryFor(from).order = order;
            removed = trim(from);
        }
        reportRemoved(removed);
    }

    public void setOrderAndStatus(String from, int order, CacheItem.CacheState state) {
        // Boxing the int selects the private overload, where a non-null order is written to the
        // entry.
        setOrderAndStatus(from, Integer.valueOf(order), state);
    }

    /**
     * Adds the entries of other that this map lacks; entries this map has are left as they are.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself would add nothing, and a null source has nothing to give.
        if (other == null || other == this) {
            return;
        }
        // A copy is taken under other's lock alone, so two maps merging into each other cannot
        // deadlock.
        LinkedHashMap<String, Entry> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        List<String[]> removed;
        synchronized (this) {
            for (Map.Entry<String, Entry> e : copies.entrySet()) {
                // Existing keys win, so this map's own paths, keep flags and states are never
                // overwritten; copied entries are appended and so count as the newest.
                if (!entries.containsKey(e.getKey())) {
                    entries.put(e.getKey(), e.getValue());
                }
            }
            // trim(null) protects no entry, so after a merge any removable entry may go, oldest
            // first.
            removed = trim(null);
        }
        reportRemoved(removed);
    }

    /**
     * Writes the entries, oldest first, as one JSON object in UTF-8.
     */
    public void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The lock is held only while the entries are turned into JSON; the bytes go to the
            // stream after it is released.
            synchronized (this) {
                for (Map.Entry<String, Entry> e : entries.entrySet()) {
                    Entry entry = e.getValue();
                    JSONObject object = new JSONObject();
                    object.put("uri", e.getKey());
                    object.put("path", entry.path);
                    object.put("keep", entry.keep);
                    object.put("order", entry.order);
                    object.put("state", entry.state.name());
                    array.put(object);
                }
            }
            JSONObject root = new JSONObject();
            root.put("entries", array);
            // The shape is
            // {"entries":[{"uri":…,"path":…,"keep":true,"order":2,"state":"DOWNLOADED"}]}; states
            // are stored by enum name so read can use valueOf.
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.flush();
    }

    /**
     * Reads what write wrote, into a new map of the default capacity with no listeners.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        // Capacity is not saved in the file; every map read takes
        // AudioCacheService.defaultCapacity().
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            // A missing "entries" array or "uri" raises JSONException; the other fields fall back
            // to "", false, 0 and NONE.
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("entries");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Entry entry = new Entry();
                entry.path = object.optString("path", "");
                entry.keep = object.optBoolean("keep", false);
                entry.order = object.optInt("order", 0);
                // A state name the enum lacks makes valueOf throw IllegalArgumentException, which
                // is turned into an IOException just like bad JSON.
                entry.state = CacheItem.CacheState.valueOf(object.optString("state", CacheItem.CacheState.NONE.name()));
                // Entries go in file order, so the oldest stays first. read does not trim, so a
                // loaded map may be over capacity until its next change.
                map.entries.put(object.getString("uri"), entry);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private void setOrderAndStatus(String from, Integer order, CacheItem.CacheState state) {
        boolean changed;
        List<String[]> removed;
        synchronized (this) {
            Entry entry = entryFor(from);
            if (order != null) {
                entry.order = order;
            }
            // Only a real change is reported; setting the same state again stays silent, though
            // trim still runs.
            changed = entry.state != state;
            entry.state = state;
            removed = trim(from);
        }
        // Read once into a local, so the field cannot change between the null check and the call.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(from, state);
        }
        reportRemoved(removed);
    }

    // The entry of from, added as the newest when missing. Called under the lock.
    private Entry entryFor(String from) {
        Entry entry = entries.get(from);
        if (entry == null) {
            entry = new Entry();
            // New entries are appended and so become the newest; changing an existing entry does
            // not move it in the order.
            entries.put(from, entry);
        }
        return entry;
    }

    // Drops the oldest entries that are neither kept nor being downloaded until the map is within
    // its capacity, and returns their {uri, path} pairs. The entry just changed (except) stays.
    // Called under the lock.
    private List<String[]> trim(String except) {
        List<String[]> removed = new ArrayList<>();
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        // The loop stops once the map is within capacity or the iterator runs out. If only kept,
        // queued, downloading or excepted entries remain, the map stays over capacity. Example:
        // with capacity 2, kept A, then B, C and a just-set D, A is skipped and B then C are
        // removed, leaving A and D.
        while (entries.size() > capacity && it.hasNext()) {
            Map.Entry<String, Entry> e = it.next();
            Entry entry = e.getValue();
            if ((except == null || !except.equals(e.getKey())) && !entry.keep && entry.state != CacheItem.CacheState.QUEUED && entry.state != CacheItem.CacheState.DOWNLOADING) {
                // Removing through the iterator is what allows removal while iterating the
                // LinkedHashMap.
                it.remove();
                removed.add(new String[]{e.getKey(), entry.path});
            }
        }
        return removed;
    }

    // Deletes the files of dropped entries outside the lock, and reports each one that had a file.
    private void reportRemoved(List<String[]> removed) {
        for (String[] pair : removed) {
            // Entries that never had a file have nothing to delete and are not reported.
            if (pair[1].length() == 0) {
                continue;
            }
            File file = new File(pair[1]);
            // A file that is already gone counts as deleted; result is false only when delete
            // fails.
            boolean result = !file.exists() || file.delete();
            RemovalListener listener = removalListener;
            if (listener != null) {
                listener.onRemoved(pair[0], pair[1], result);
            }
        }
    }

    private static String baseName(String path) {
        // Example: "/x/cache/audio/ab.mp3" gives "ab.mp3"; a path without '/' comes back whole,
        // because lastIndexOf returns -1.
        return path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
    }
}
