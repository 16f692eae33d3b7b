/*
 * Runs each request on the IntentService worker thread: reads the item, its asset folder and the
 * ringtone type from extras, copies the sound, registers it with the media store and sets it as
 * the default. setSound picks the target folder and metadata and chooses the write path by Android
 * version, while copy streams the bytes from an asset or a URL into the output it is given. Every
 * failure, including a live-stream item or a thrown exception, ends in the ERROR broadcast.
 */
package com.galravik.usaclassicrockradio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an audio item as the ringtone, notification or alarm sound: copies its sound into the
 * media store and makes it the default sound of that type. Answers with a
 * RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.galravik.usaclassicrockradio.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras are keyed by PREFIX plus a fixed name; a missing type defaults to TYPE_RINGTONE.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        try {
            // Live streams are refused before any copying, and exceptions from copying or from the
            // media store are caught, so a reply is always sent.
            done = item != null && item.type != null && !item.type.isLiveStream() && setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The action is PREFIX + RINGTONE_SET or PREFIX + ERROR, in the default category, and it
        // is sent only within the app.
        Intent reply = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * From Android 10 on, the media store makes the file; before, it is written to the public
     * folder of its type and then added.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, TYPE_ALL included, goes to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment of the uri: 'a/b.mp3' gives 'b.mp3', and a uri
        // ending in '/' gives '', which becomes 'sound'.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        name = name.length() > 0 ? name : "sound";
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert means the store made no row, and nothing has been copied yet.
            if (uri == null) {
                return false;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(item, folder, out);
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Stops when the folder is missing and can't be created.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            File file = new File(dir, name);
            // A file of the same name already in that folder is overwritten.
            try (OutputStream out = new FileOutputStream(file)) {
                copy(item, folder, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                return false;
            }
        }
        // Reached only once the sound is fully written and its media-store row exists.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copies the item's sound: from the playlist's asset folder, or from its address.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // An asset is opened under the folder when one is given: folder 'songs' and uri 'a.mp3'
        // open 'songs/a.mp3'; otherwise the uri is used as the asset path as it stands.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            byte[] buffer = new byte[8192];
            // Reads until the end of the stream; the caller owns and closes out.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
