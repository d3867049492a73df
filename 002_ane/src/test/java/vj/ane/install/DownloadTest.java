/*
 * Runs Download and CheckStatus against packs that PackServer writes into the root of a fresh
 * nginx on loopback, and checks the files expanded into the main activity's files dir, the
 * data.dat status file and the status events. Download is given a start offset, a total, a storage
 * kind, a root URL, name and version lines joined by \r\n, and a pack count. awaitEvent polls
 * until an event with one of the named levels arrives, then returns every event as "level code"
 * lines. splittingRelay sits between the extension and nginx for one answer.
 */
package vj.ane.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import example.AndroidHost;
import example.PackServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Download and CheckStatus: packs fetched from nginx on loopback and expanded into the files dir. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private AndroidHost host;
    private PackServer server;
    private File filesDir;
    /**
     * LinkedHashMap keeps the order in which files are put, which is the order writePack lays them
     * out. The resume offset below depends on one.txt coming first.
     */
    private final Map<String, byte[]> first = new LinkedHashMap<String, byte[]>();
    private final Map<String, byte[]> second = new LinkedHashMap<String, byte[]>();

    @Before
    public void start() throws Exception {
        host = new AndroidHost("vj.ane");
        filesDir = host.main.get().getFilesDir();
        server = PackServer.start();
        first.put("one.txt", "first file\n".getBytes(StandardCharsets.UTF_8));
        first.put("data/big.bin", PackServer.pattern(20000));
        first.put("three.txt", "third\n".getBytes(StandardCharsets.UTF_8));
        second.put("sound/s.bin", PackServer.pattern(9000));
        second.put("end.txt", "end\n".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void end() throws Exception {
        server.stop();
        host.extension.dispose();
    }

    private String root() {
        // Uses nginx's own port; splittingRelay returns a root on its relay port instead.
        return "http://127.0.0.1:" + server.port + "/";
    }

    /** Waits for an event of one of the levels and returns the events' levels and codes. */
    private String awaitEvent(String... levels) throws Exception {
        assertTrue(AndroidHost.await(() -> {
            for (String[] event : host.context.getStatusEvents()) {
                for (String level : levels) {
                    if (level.equals(event[0])) {
                        return true;
                    }
                }
            }
            return false;
        }));
        StringBuilder events = new StringBuilder();
        for (String[] event : host.context.getStatusEvents()) {
            events.append(event[0]).append(' ').append(event[1]).append('\n');
        }
        return events.toString();
    }

    /** Relays one answer of nginx's, sent in two reads around the last byte of each header's end. */
    private String splittingRelay() throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Closing the listener with the connection means the relay serves a single answer.
            try (ServerSocket closing = listener; Socket client = listener.accept();
                    Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.port)) {
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                // Reads the request one byte at a time until the blank line that ends its headers;
                // only the headers are forwarded.
                while (!request.toString("US-ASCII").endsWith("\r\n\r\n")) {
                    request.write(client.getInputStream().read());
                }
                request.writeTo(upstream.getOutputStream());
                // Reads until nginx closes the connection, so the whole answer is held before
                // anything is sent.
                byte[] answer = upstream.getInputStream().readAllBytes();
                // Disabling Nagle's algorithm lets each small chunk leave at once, so the client
                // gets it in a separate read.
                client.setTcpNoDelay(true);
                OutputStream out = client.getOutputStream();
                int from = 0;
                for (int i = 3; i < answer.length; i++) {
                    if (answer[i - 3] == '\r' && answer[i - 2] == '\n' && answer[i - 1] == '\r' && answer[i] == '\n') {
                        // When a "\r\n\r\n" ends at index i, bytes up to i-1 are sent first and
                        // the final '\n' starts the next chunk. For headers ending at 200, bytes 0
                        // to 199 go out, then 300 ms later the rest goes out from byte 200. Each
                        // part header of a multi-range answer is split the same way.
                        out.write(answer, from, i - from);
                        out.flush();
                        Thread.sleep(300);
                        from = i;
                    }
                }
                out.write(answer, from, answer.length - from);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        return "http://127.0.0.1:" + listener.getLocalPort() + "/";
    }

    private void assertFiles(Map<String, byte[]> files) throws Exception {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(new File(filesDir, file.getKey()).toPath()));
        }
    }

    @Test
    public void twoPacksAreExpandedWithProgressUpToTheTotal() throws Exception {
        // The total is the sum of both pack files' sizes, so the last progress event must report
        // that total out of that total.
        long total = server.writePack("p1.pack", "7", first).length() + server.writePack("p2.pack", "8", second).length();
        assertNull(host.call("Download", 0, (int) total, "INTERNAL", root(), "p1.pack\r\n7\r\np2.pack\r\n8", 2));
        String events = awaitEvent("complete", "error", "network error", "cancel");
        assertFiles(first);
        assertFiles(second);
        assertTrue(events, events.endsWith("progress " + total + " " + total + "\ncomplete " + filesDir.getAbsolutePath() + "\n"));
        String status = new String(Files.readAllBytes(new File(filesDir, "data.dat").toPath()), StandardCharsets.UTF_8);
        // The 8 in data.dat is the version of p2.pack, the last pack in the list.
        assertTrue(status, status.startsWith("Ver 1.0.0\n8\nINSTALL SUCCESS\n"));
    }

    @Test
    public void checkStatusReturnsTheProgressFile() throws Exception {
        // Before any download there is no data.dat, and CheckStatus returns "NOT FOUND";
        // afterwards it returns the file's text exactly.
        assertEquals("NOT FOUND", host.call("CheckStatus").getAsString());
        server.writePack("p1.pack", "7", first);
        host.call("Download", 0, 1, "INTERNAL", root(), "p1.pack\r\n7", 1);
        awaitEvent("complete");
        String status = new String(Files.readAllBytes(new File(filesDir, "data.dat").toPath()), StandardCharsets.UTF_8);
        assertEquals(status, host.call("CheckStatus").getAsString());
    }

    /** Resumes p1.pack from its second file through the given root: only the rest is written. */
    private void assertResumed(String root) throws Exception {
        server.writePack("p1.pack", "7", first);
        // The second file's index starts after the 104-byte header, one 128-byte index and
        // one.txt's 11 bytes ("first file\n"): 104 + 128 + 11 = 243.
        int secondFile = 104 + 128 + first.get("one.txt").length;
        host.call("Download", secondFile, 1, "INTERNAL", root, "p1.pack\r\n7", 1);
        String events = awaitEvent("complete", "error", "network error", "cancel");
        assertTrue(events, events.endsWith("complete " + filesDir.getAbsolutePath() + "\n"));
        // Starting at 243 skips one.txt entirely; only data/big.bin and three.txt are written.
        assertFalse(new File(filesDir, "one.txt").exists());
        first.remove("one.txt");
        assertFiles(first);
    }

    @Test
    public void aResumeFetchesTheRestOfAPackThroughTheMultiRangeAnswer() throws Exception {
        assertResumed(root());
    }

    @Test
    public void aResumeWhoseHeadersEndAcrossReadsIsStillExpanded() throws Exception {
        assertResumed(splittingRelay());
    }

    @Test
    public void aMissingPackIsNotReportedComplete() throws Exception {
        host.call("Download", 0, 1, "INTERNAL", root(), "missing.pack\r\n7", 1);
        // With no complete event, the await can only end on a cancel, and no data.dat may be
        // written.
        String events = awaitEvent("complete", "cancel");
        assertFalse(events, events.contains("complete"));
        assertFalse(new File(filesDir, "data.dat").exists());
    }

    @Test
    public void anUnreachableServerIsANetworkError() throws Exception {
        // Stopping nginx first leaves nothing listening on the port, so the download must end in a
        // network error.
        server.stop();
        host.call("Download", 0, 1, "INTERNAL", root(), "p1.pack\r\n7", 1);
        String events = awaitEvent("network error");
        assertFalse(events, events.contains("complete"));
    }

    @Test
    public void externalStorageIsOutOfDiskSpace() throws Exception {
        server.writePack("p1.pack", "7", first);
        // Asking for EXTERNAL storage under Robolectric ends in the "out of disk space critical"
        // level, and no complete event is sent.
        host.call("Download", 0, 1, "EXTERNAL", root(), "p1.pack\r\n7", 1);
        String events = awaitEvent("out of disk space critical");
        assertFalse(events, events.contains("complete"));
    }

    @Test
    public void wrongArgumentCountDownloadsNothing() throws Exception {
        server.writePack("p1.pack", "7", first);
        // Five arguments instead of six return null. The wait then gives a wrongly started
        // download time to send events or write files.
        assertNull(host.call("Download", 0, 1, "INTERNAL", root(), "p1.pack\r\n7"));
        assertNull(host.call("CheckStatus", "extra"));
        host.awaitQuiet(500);
        assertTrue(host.context.getStatusEvents().isEmpty());
        assertFalse(new File(filesDir, "one.txt").exists());
    }
}
