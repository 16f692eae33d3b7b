/*
 * Holds no state: storage comes from Environment, network presence comes from enumerating
 * NetworkInterface, and download permission mirrors network presence.
 */
package com.galravik.usaclassicrockradio;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What the cache may do now: read cached files while shared storage is mounted, and download while
 * a network is up.
 */
public final class NetworkState {
    private NetworkState() {
    }

    /**
     * True while some network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            // Any interface that is up and not loopback counts, with no check that it reaches the
            // internet. When getNetworkInterfaces gives null, Collections.list throws the caught
            // NullPointerException.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            return false;
        }
        return false;
    }

    /**
     * Cached files count only while the storage that holds them is mounted.
     */
    public static boolean isCacheEnabled() {
        // Storage mounted read-only does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued entries are downloaded only while a network is up.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
