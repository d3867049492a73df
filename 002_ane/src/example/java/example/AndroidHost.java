package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import vj.ane.NativeExtension;

/**
 * The AIR runtime's part, under Robolectric as the Android host: it loads the extension, gives
 * its context the runtime's activity, calls functions by name, and starts the activities that
 * the extension asks Android to start.
 */
public final class AndroidHost {
    public final NativeExtension extension = new NativeExtension();
    public final ActivityController<Activity> main;
    public final FREContext context;
    public final Map<String, FREFunction> functions;

    public AndroidHost(String extensionId) {
        // A device's storage: 16 GiB free on the data partition.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
        extension.initialize();
        context = extension.createContext(extensionId);
        main = Robolectric.buildActivity(Activity.class).setup();
        context.setActivity(main.get());
        functions = context.getFunctions();
    }

    /** Calls a function as the runtime does, then starts the activities that it asked for. */
    public FREObject call(String name, Object... args) throws Exception {
        FREObject result = functions.get(name).call(context, objects(args));
        startRequestedActivities();
        return result;
    }

    /** Arguments as the runtime passes them: Integer, Boolean and String become FREObjects. */
    public static FREObject[] objects(Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i])
                    : args[i] instanceof Boolean ? FREObject.newObject((Boolean) args[i])
                    : FREObject.newObject((String) args[i]);
        }
        return objects;
    }

    /** Starts each activity the extension asked for, from its intent, and ends it once it finishes. */
    public void startRequestedActivities() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                System.out.println("(the browser would open " + intent.getData() + ")");
                continue;
            }
            ActivityController<? extends Activity> started = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            if (started.get().isFinishing()) {
                started.pause().stop().destroy();
            }
        }
    }

    /** Runs the main looper, as the runtime's main thread would, until the condition holds or 20 s pass. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits until no status event has come for quiet milliseconds. */
    public void awaitQuiet(long quiet) throws InterruptedException {
        int seen = -1;
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() - since < quiet) {
            shadowOf(Looper.getMainLooper()).idle();
            int now = context.getStatusEvents().size();
            if (now != seen) {
                seen = now;
                since = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }
}
