/*
 * Robolectric tests open VideoPlayerActivity with an intent that carries a URL, title, episode and
 * referer, and check its player against media served locally. One server answers every path with
 * the same ten-second WAV and records each request's Referer header. A MediaFileServer serves HLS
 * and DASH files written by StreamFiles. Each test opens one screen through the shared controller,
 * and @After tears down whatever screen is still open and both servers.
 */
package com.garvenix.orgss.Server_MO.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.media3.common.Player;

import com.sun.net.httpserver.HttpServer;

import files.MediaFileServer;
import files.StreamFiles;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** The older player plays a WAV, an HLS playlist and a DASH manifest served on 127.0.0.1, sending the referer it is handed. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VideoPlayerActivityTest {
    /**
     * Serves the WAV on an ephemeral port, which is read back from server.getAddress().
     */
    private HttpServer server;
    private MediaFileServer files;
    /**
     * Written from the HTTP server's thread and read by the test thread, hence a thread-safe list.
     */
    private final List<String> referers = new CopyOnWriteArrayList<>();
    private ActivityController<VideoPlayerActivity> controller;

    @Before
    public void startServer() throws Exception {
        byte[] wav = wav(10);
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text "null", so every request adds an
            // entry.
            referers.add(String.valueOf(exchange.getRequestHeaders().getFirst("Referer")));
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The exact body length is sent, so the client knows where the response ends.
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            }
        });
        server.start();
        // Serves the files that StreamFiles writes into its bodies map under the /hls and /dash
        // prefixes.
        files = new MediaFileServer().start();
        StreamFiles.put(files.bodies, "/hls", 3);
        StreamFiles.put(files.bodies, "/dash", 3);
    }

    @After
    public void stop() {
        // A test may have destroyed its screen and nulled the controller already.
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
        files.close();
    }

    private VideoPlayerActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("uri", url).putExtra("name", "T").putExtra("eps", "1").putExtra("referer", "http://ref/");
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Advances the shadow clock 50 ms and sleeps 20 ms per pass, so both posted work and the
     * player's threads move on; at 60 seconds it returns without failing and the assertions that
     * follow report the state.
     */
    private void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void playsAnHlsPlaylistAndADashManifest() throws Exception {
        for (String path : new String[] {"/hls/index.m3u8", "/dash/manifest.mpd"}) {
            VideoPlayerActivity activity = open(files.url(path));
            // Stops on either ready or an error, so a broken stream ends the wait instead of
            // running to the time limit.
            idleUntil(() -> activity.player.getPlaybackState() >= Player.STATE_READY || activity.player.getPlayerError() != null);
            assertEquals(path, null, activity.player.getPlayerError());
            assertTrue(path, activity.player.getPlaybackState() >= Player.STATE_READY);
            // Duration within half a second either side of three seconds.
            assertTrue(path, activity.player.getDuration() >= 2_500L && activity.player.getDuration() <= 3_500L);
            // Each stream gets its own screen; the controller is nulled so @After does not destroy
            // it twice.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void aMissingPlaylistTakesTheScreensErrorPath() throws Exception {
        VideoPlayerActivity activity = open(files.url("/hls/missing.m3u8"));
        idleUntil(() -> activity.player.getPlayerError() != null);
        // The screen's error path shows the player error's code name as a toast; a missing
        // playlist gives a bad HTTP status.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", ShadowToast.getTextOfLatestToast());
        // The error path also hides the progress view.
        assertEquals(android.view.View.GONE, activity.progressView.getVisibility());
    }

    @Test
    public void playsTheServedSource() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("uri", url).putExtra("name", "T").putExtra("eps", "1").putExtra("referer", "http://ref/");
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = controller.get();
        long end = System.currentTimeMillis() + 60_000;
        // The shadow clock runs fast, so the silence may already have played to its end.
        while (activity.player.getPlaybackState() < Player.STATE_READY && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(activity.player.getPlaybackState() >= Player.STATE_READY);
        assertTrue(activity.player.getPlayWhenReady());
        // The referer extra must reach the server as the Referer header.
        assertTrue(referers.contains("http://ref/"));
        // The WAV lasts 10 seconds; about one second either way is allowed.
        assertTrue(activity.player.getDuration() >= 9_000L && activity.player.getDuration() <= 11_000L);
        assertEquals("T", activity.titleView.getText().toString());
    }

    /** Mono 8 kHz 16-bit PCM silence. */
    private static byte[] wav(int seconds) throws Exception {
        // Sample count times 2 bytes: 8000 × 2 × 10 = 160000 bytes of zeros for ten seconds.
        byte[] data = new byte[8000 * 2 * seconds];
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF's size counts everything after its first 8 bytes: the 36 remaining header bytes
        // plus the data, 160036 for ten seconds.
        header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVE".getBytes());
        // A 16-byte fmt chunk: PCM format 1, one channel, 8000 Hz, byte rate 8000 × 2 = 16000,
        // block align 2, and 16 bits per sample.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(data.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array());
        out.write(data);
        return out.toByteArray();
    }
}
