package example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pack files for Download, laid out as FileHeader and FileIndex read them, served by Debian's
 * nginx on a free loopback port with the configuration in example/nginx.conf.
 */
public final class PackServer {
    public final File root;
    public final int port;
    private final Process nginx;

    private PackServer(File root, int port, Process nginx) {
        this.root = root;
        this.port = port;
        this.nginx = nginx;
    }

    /** Starts nginx serving a new, empty folder of packs. */
    public static PackServer start() throws Exception {
        File prefix = Files.createTempDirectory(new File("target").toPath(), "nginx").toFile().getAbsoluteFile();
        File root = new File(prefix, "packs");
        root.mkdirs();
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        String conf = new String(Files.readAllBytes(new File("example/nginx.conf").toPath()), StandardCharsets.UTF_8)
                .replace("${user}", System.getProperty("user.name")).replace("${prefix}", prefix.getPath())
                .replace("${port}", String.valueOf(port)).replace("${root}", root.getPath());
        File confFile = new File(prefix, "nginx.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        Process nginx = new ProcessBuilder("nginx", "-p", prefix.getPath(), "-e", prefix.getPath() + "/error.log",
                "-c", confFile.getPath()).inheritIO().start();
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return new PackServer(root, port, nginx);
            } catch (IOException notYet) {
                if (!nginx.isAlive()) {
                    break;
                }
                Thread.sleep(50);
            }
        }
        nginx.destroy();
        throw new IOException("nginx did not start; see " + prefix + "/error.log");
    }

    /** Starts nginx with two example packs: a.pack (version 1) and b.pack (version 2). */
    public static PackServer startWithExamplePacks() throws Exception {
        PackServer server = start();
        Map<String, byte[]> a = new LinkedHashMap<String, byte[]>();
        a.put("readme.txt", "Pack a, version 1.\n".getBytes(StandardCharsets.UTF_8));
        a.put("images/big.bin", pattern(20000));
        server.writePack("a.pack", "1", a);
        Map<String, byte[]> b = new LinkedHashMap<String, byte[]>();
        b.put("sounds/theme.bin", pattern(9000));
        b.put("levels/1.txt", "level one\n".getBytes(StandardCharsets.UTF_8));
        server.writePack("b.pack", "2", b);
        return server;
    }

    /** Bytes 0, 1, 2, ... 250, 0, 1, ... of the given length. */
    public static byte[] pattern(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i % 251);
        }
        return bytes;
    }

    /**
     * Writes a pack: a 104-byte header (version in 64 bytes, file count and pack size as 4-byte
     * little-endian ints, the MD5 hex of the body in 32 bytes), then for each file a 128-byte index
     * (its length as a 4-byte little-endian int, its name in 124 bytes) and its bytes.
     */
    public File writePack(String name, String version, Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            body.write(littleEndian(file.getValue().length));
            body.write(Arrays.copyOf(file.getKey().getBytes(StandardCharsets.US_ASCII), 124));
            body.write(file.getValue());
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body.toByteArray())) {
            md5.append(String.format("%02x", b));
        }
        File pack = new File(root, name);
        try (FileOutputStream out = new FileOutputStream(pack)) {
            out.write(Arrays.copyOf(version.getBytes(StandardCharsets.US_ASCII), 64));
            out.write(littleEndian(files.size()));
            out.write(littleEndian(104 + body.size()));
            out.write(md5.toString().getBytes(StandardCharsets.US_ASCII));
            body.writeTo(out);
        }
        return pack;
    }

    private static byte[] littleEndian(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    public void stop() throws InterruptedException {
        nginx.destroy();
        nginx.waitFor();
    }
}
