/*
 * Checks galaxyDownloaderService.doDownloadDirect against a local HTTP server, polling it as the
 * engine does with the same url and path: 0 while the download runs, 1 once the file is written,
 * -1 on failure. The server answers only /data.bin, with a 40000-byte body, so any other path
 * fails.
 */
package jp.co.lorretor.galaxy;

import static jp.co.lorretor.galaxy.GalaxyHost.engine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DirectDownloadTest {
    private final byte[] body = new byte[40000];
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < body.length; i++) {
            // Each byte takes the low eight bits of its index, so a dropped or misplaced chunk
            // shows up in the byte comparison.
            body[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is built from the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data.bin", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        GalaxyHost.launch();
    }

    @After
    public void stop() {
        server.stop(0);
        GalaxyHost.shutDown();
    }

    /** Polls doDownloadDirect as the engine does, until it gives a result. */
    private static int download(String url, File file) throws InterruptedException {
        // The first call must start the download and answer 0, since nothing can have finished
        // yet.
        assertEquals(0, galaxyDownloaderService.doDownloadDirect(url, file.getPath()));
        // At most 500 polls 10 ms apart, about five seconds, before the test gives up.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            int state = galaxyDownloaderService.doDownloadDirect(url, file.getPath());
            if (state != 0) {
                return state;
            }
        }
        throw new AssertionError("download did not finish");
    }

    @Test
    public void aDownloadWritesTheFileAndReportsProgress() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data.bin");
        assertEquals(1, download(base + "/data.bin", file));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        String last = engine().get(engine().size() - 1);
        assertTrue(last, last.matches("setDownloadProgress \\d+ 40000"));
    }

    @Test
    public void aFailingUrlGivesMinusOneAndTheNextCallStartsAnew() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.bin");
        assertEquals(-1, download(base + "/missing.bin", file));
        // The same file right after a -1: the failed state must not stick, so the next call with a
        // new url starts over and succeeds.
        assertEquals(1, download(base + "/data.bin", file));
    }
}
