package example;

import com.adobe.fre.FREObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.TrackingBackend;

/**
 * The host example: runs the calls in the file that -Dinput names, one a line, as the AIR
 * runtime would, and prints each return value and each status event. Arguments are integers,
 * true or false, or "strings" (\r and \n written so). ${port} stands for the pack server's port.
 */
@RunWith(RobolectricTestRunner.class)
public class AneHostExample {
    private static final Pattern ARGUMENT = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+)|(true|false)");

    @Test
    public void run() throws Exception {
        TrackingBackend.start();
        PackServer packs = PackServer.startWithExamplePacks();
        try {
            AndroidHost host = new AndroidHost("vj.ane");
            for (String line : Files.readAllLines(Paths.get(System.getProperty("input")), StandardCharsets.UTF_8)) {
                line = line.replace("${port}", String.valueOf(packs.port)).trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String name = line.split("\\s+", 2)[0];
                System.out.println("> " + line);
                FREObject result = host.call(name, arguments(line.substring(name.length())));
                System.out.println("< " + result);
                host.awaitQuiet(1500);
            }
            host.extension.dispose();
        } finally {
            packs.stop();
        }
    }

    private static Object[] arguments(String text) {
        List<Object> args = new ArrayList<Object>();
        Matcher m = ARGUMENT.matcher(text);
        while (m.find()) {
            args.add(m.group(1) != null ? m.group(1).replace("\\r", "\r").replace("\\n", "\n").replace("\\\"", "\"")
                    : m.group(2) != null ? (Object) Integer.valueOf(m.group(2)) : (Object) Boolean.valueOf(m.group(3)));
        }
        return args.toArray();
    }
}
