/*
 * Tests the page download service and NetClient against a loopback com.sun HttpServer with fixed
 * routes: a 10000-byte file, a 404, a body with no length, a slow body held at a latch, and an
 * echo of the method, the X-A header and the body size. Download results are read from the script
 * sent to the page: PowerNet.onDownloadRet(id,'1') on success and '2' on failure or cancel. The
 * slow route blocks until slowGate opens, so a test can cancel mid-transfer; stopServer opens the
 * gate so a waiting handler can end before the server stops.
 */
package com.dorvotra.powerapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.dorvotra.powerapp.service.utils.NetClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PageNetTest extends PageTestBase {
    private HttpServer server;
    private String base;
    /**
     * Count 1, so one countDown releases every slow handler; a latch cannot be reset, and JUnit
     * makes a new instance, and so a new gate, for each test.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", ex -> send(ex, 200, new byte[10000]));
        server.createContext("/missing", ex -> send(ex, 404, new byte[0]));
        server.createContext("/chunked", ex -> {
            // Length 0 makes the server use chunked transfer, so the client must read until the
            // stream ends.
            ex.sendResponseHeaders(200, 0); // no Content-Length
            ex.getResponseBody().write(new byte[5000]);
            ex.close();
        });
        server.createContext("/slow", ex -> {
            // Announces 20000 bytes but sends 4000 and flushes, so the client is mid-download when
            // the test acts; the rest follows only after slowGate opens.
            ex.sendResponseHeaders(200, 20000);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[4000]);
            out.flush();
            try {
                slowGate.await();
            } catch (InterruptedException e) {
                // An interrupted wait ends the handler without the rest of the body.
                return;
            }
            out.write(new byte[16000]);
            ex.close();
        });
        // answers with the method, the X-A header and the size of the body
        server.createContext("/echo", ex -> send(ex, 200, (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-A")
                + " " + ex.getRequestBody().readAllBytes().length).getBytes(StandardCharsets.UTF_8)));
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
        // HttpServer takes -1 as no body at all, while 0 would mean chunked, so an empty body must
        // be sent as -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @After
    public void stopServer() {
        // Opened first so any handler still waiting on the gate can finish; stop(0) does not wait
        // for open exchanges.
        slowGate.countDown();
        server.stop(0);
    }

    @Test
    public void downloadSucceedsFailsAndCancels() throws Exception {
        PowerDownloaderMgr downloader = page("pexDownloader");
        String dir = activity.getCacheDir() + "/dl/";
        // The last flag asks for the progress dialog, which is gone once the download ends; the
        // file lands under a/ in the download directory with all 10000 bytes.
        downloader.download(sid, 7, base + "/file", dir + "a/ok.bin", "下载", true);
        assertEquals("javascript:javascript:PowerNet.onDownloadRet(7,'1');", script("(7,"));
        assertEquals(10000, new File(dir, "a/ok.bin").length());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A 404 reports '2'; the response with no length reports '1' and keeps all 5000 bytes.
        downloader.download(sid, 8, base + "/missing", dir + "b.bin", "下载", false);
        assertEquals("javascript:javascript:PowerNet.onDownloadRet(8,'2');", script("(8,"));
        downloader.download(sid, 10, base + "/chunked", dir + "d.bin", "下载", false);
        assertEquals("javascript:javascript:PowerNet.onDownloadRet(10,'1');", script("(10,"));
        assertEquals(5000, new File(dir, "d.bin").length());

        downloader.download(sid, 9, base + "/slow", dir + "c.bin", "下载", true);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The positive button cancels; the gate opens only afterwards, so the file stops short of
        // 20000 bytes and the result is '2'.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        slowGate.countDown();
        assertEquals("javascript:javascript:PowerNet.onDownloadRet(9,'2');", script("(9,"));
        assertTrue(new File(dir, "c.bin").length() < 20000);
    }

    @Test
    public void pageClosesADownloadItStartedFromTheBridgeThread() throws Exception {
        PowerDownloaderMgr downloader = page("pexDownloader");
        File file = new File(activity.getCacheDir(), "e.bin");
        // Starts the download from a thread that is not the main one; the dialog shows only after
        // the main looper is idled.
        Thread bridge = new Thread(() -> downloader.download(sid, 11, base + "/slow", file.getPath(), "下载", true));
        bridge.start();
        bridge.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("下载", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // closeDownload with the same sid and id 11 cancels it as the dialog button would, ending
        // with '2'.
        downloader.closeDownload(sid, 11);
        slowGate.countDown();
        assertEquals("javascript:javascript:PowerNet.onDownloadRet(11,'2');", script("(11,"));
        assertTrue(file.length() < 20000);
    }

    @Test
    public void netClientGetsPostsAndFails() {
        NetClient client = new NetClient();
        StringBuffer got = new StringBuffer();
        // doGet returns the status, appends the body to got, and sends the header map as given.
        assertEquals(200, client.doGet(base + "/echo", Collections.singletonMap("X-A", "h"), 5000, got));
        assertEquals("GET h 0", got.toString());
        got.setLength(0);
        // The single pair k with value "v 1" gives a 5-byte request body, which the echo reports.
        assertEquals(200, client.doPost(base + "/echo", Collections.singletonMap("X-A", "p"),
                Collections.singletonMap("k", "v 1"), 5000, got));
        assertEquals("POST p 5", got.toString());
        // For a 404, doGet throws instead of returning the status.
        assertThrows(RuntimeException.class, () -> client.doGet(base + "/missing", Collections.emptyMap(), 5000, got));
    }

    @Test
    public void uploadReportsItsProgress() throws Exception {
        File file = new File(activity.getCacheDir(), "up.bin");
        // 300000 zero bytes, enough for many progress reports.
        java.nio.file.Files.write(file.toPath(), new byte[300000]);
        List<Integer> seen = new ArrayList<>();
        StringBuffer got = new StringBuffer();
        assertTrue(new NetClient().uploadFile(base + "/echo", file.getPath(), null, Collections.singletonMap("n", "x"), 5000, got,
                new NetClient.FileProcess() {
                    @Override
                    public void onProcess(int ratio) {
                        seen.add(ratio);
                    }

                    @Override
                    public boolean needStop() {
                        return false;
                    }
                }));
        // The echoed body size exceeds 300000 because the request carries the file together with
        // the n field and its framing.
        assertTrue(Integer.parseInt(got.toString().split(" ")[2]) > 300000);
        // Progress ends at 100, rises strictly, and comes in more than five steps.
        assertEquals(100, (int) seen.get(seen.size() - 1));
        for (int i = 1; i < seen.size(); i++) {
            assertTrue(seen.get(i) > seen.get(i - 1));
        }
        assertTrue(seen.size() > 5);
    }
}
