/*
 * Polls a stream server's status page off the main thread. doInBackground builds the page URL from
 * the stream's scheme, host and port, fetches the page, parses it and records any failure in the
 * error field. onPostExecute then reports that code and always delivers a TrackInfo to the
 * listener. The streamUrl and error fields carry state from the background step to the main-thread
 * step, so one instance serves one execution.
 */
package com.galravik.usaclassicrockradio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page (7.html on the stream's host and port) into a TrackInfo.
 */
final class StreamInfoTask2 extends TrackInfoTask<String, TrackInfo> {
    /**
     * Gets the result; an error (-1 unreadable page, -2 unreachable, -3 non-200 answer) is reported
     * with the stream URL first, and onTrackInfo(TrackInfo.empty()) always follows it.
     */
    interface AudioFocusListener {
        void onTrackInfo(TrackInfo info);

        void onError(String badHtml, int code);
    }

    private final AudioFocusListener listener;
    private String streamUrl;
    private int error;

    StreamInfoTask2(AudioFocusListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection conn = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            conn = (HttpURLConnection) page.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0 Mobile Safari/537.36");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
            }
            TrackInfo info = TrackInfo.parse(body.toString(StandardCharsets.UTF_8.name()));
            if (info == null) {
                error = -1;
            }
            return info;
        } catch (IOException e) {
            error = -2;
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // error stays 0 after a successful parse, so onError runs only for the three failure
        // codes.
        if (error != 0) {
            listener.onError(streamUrl, error);
        }
        listener.onTrackInfo(info != null ? info : TrackInfo.empty());
    }
}
