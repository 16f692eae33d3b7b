// A stand-in for the radio stations' streaming servers, for tests and for trying the app: the real
// station addresses are unknown, so the app's playlists point here. One instance is one station on
// 127.0.0.1: its .pls playlist, two live streams of generated audio, and a Shoutcast-style status page
// (7.html) computed from its own state. Run by hand: java stubs/station/StationServer.java [97140 ...]
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;   // PCM 16-bit mono = 128 kbps
    static final int MAX_LISTENERS = 32;
    static final long SONG_MILLIS = 5000;                       // a new "song" every 5 s
    static final int[] TONES_HZ = {440, 494, 523, 587, 659, 698, 784, 880};

    private final String station;
    private final int requestedPort;
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();
    private volatile boolean running;
    private long startMillis;
    private HttpServer server;
    private ExecutorService executor;

    // Station RadioN conventionally listens on port N - 80000; port 0 binds a free port.
    public StationServer(String station, int port) {
        this.station = station;
        this.requestedPort = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        startMillis = System.currentTimeMillis();
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    public int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    // The tone that plays at a given time: the same for every listener and for the status page.
    int toneAt(long millis) {
        return TONES_HZ[(int) ((millis - startMillis) / SONG_MILLIS % TONES_HZ.length)];
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", "not found");
            } else if (path.equals("/" + station + ".pls")) {
                send(ex, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\n"
                        + "File1=http://127.0.0.1:" + port() + "/stream\n"
                        + "Title1=" + station + " live\nLength1=-1\n"
                        + "File2=http://127.0.0.1:" + port() + "/stream2\n"
                        + "Title2=" + station + " live 2\nLength2=-1\nVersion=2\n");
            } else if (path.equals("/7.html")) {
                // The body keeps the Shoutcast 7.html field order: current listeners, stream
                // status, peak, maximum, unique listeners, bitrate and song title. Here the status
                // is 1 whenever this server runs, where a real server reports whether a source is
                // connected. The title is only the tone now playing, not a song that a source
                // sent.
                send(ex, 200, "text/html", "<html><body>" + current.get() + "," + (running ? 1 : 0) + ","
                        + peak.get() + "," + MAX_LISTENERS + "," + unique.size() + "," + BITRATE_KBPS + ","
                        + "Tone " + toneAt(System.currentTimeMillis()) + " Hz</body></html>");
            } else if (path.equals("/stream") || path.equals("/stream2")) {
                stream(ex);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // Endless WAV: header, then 100 ms blocks of sine paced in real time until the client leaves.
    private void stream(HttpExchange ex) {
        int now = current.incrementAndGet();
        try {
            if (now > MAX_LISTENERS) {
                send(ex, 503, "text/plain", "server full");
                return;
            }
            peak.accumulateAndGet(now, Math::max);
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
            // A Shoutcast server answers with icy- headers and an encoded stream such as MP3. This
            // stub instead sends plain HTTP headers and raw 16-bit PCM in a WAV container, so no
            // in-stream title metadata reaches the player.
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(wavHeader());
            out.flush();
            int block = SAMPLE_RATE / 10;
            ByteBuffer buf = ByteBuffer.allocate(block * 2).order(ByteOrder.LITTLE_ENDIAN);
            double phase = 0;
            long due = System.currentTimeMillis();
            while (running) {
                double step = 2 * Math.PI * toneAt(due) / SAMPLE_RATE;
                buf.clear();
                for (int i = 0; i < block; i++) {
                    buf.putShort((short) (Math.sin(phase) * 8000));
                    phase = (phase + step) % (2 * Math.PI);
                }
                out.write(buf.array());
                out.flush();
                due += 100;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stops
        } finally {
            current.decrementAndGet();
        }
    }

    private static byte[] wavHeader() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        b.putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF);
        return b.array();
    }

    public static void main(String[] args) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        for (String a : args) {
            numbers.add(Integer.parseInt(a));
        }
        if (numbers.isEmpty()) {
            for (int n = 97140; n <= 97153; n++) {
                numbers.add(n);
            }
            for (int n = 98288; n <= 98305; n++) {
                numbers.add(n);
            }
            numbers.add(98307);
        }
        for (int n : numbers) {
            StationServer s = new StationServer("Radio" + n, n - 80000);
            s.start();
            System.out.println("http://127.0.0.1:" + s.port() + "/Radio" + n + ".pls");
        }
        Thread.currentThread().join();
    }
}
