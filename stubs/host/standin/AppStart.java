/*
 * The start: the host's part of running the app here, under Robolectric. It brings up the
 * monitoring server's stand-in with its sample data, points Settings.serverHost at it, makes the
 * handheld device's stand-in a bonded Bluetooth device, launches the manifest's launcher activity through the application class and saves a screenshot of the
 * first screen as target/start.png. Run it with the README's start command.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cynora.beidouview.config.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static ServerStandIn server;
    public static DeviceStandIn device;

    /** Starts the server stand-in once per run and points the app at it. */
    public static ServerStandIn server() throws Exception {
        if (server == null) {
            server = ServerStandIn.start("stubs/host/standin/server-data.json");
        }
        Settings.serverHost = server.hostPort();
        return server;
    }

    /** Launches the manifest's launcher activity, as the system does. */
    public static Activity launch() throws Exception {
        server();
        if (device != null) device.detach();
        device = DeviceStandIn.attach(RuntimeEnvironment.getApplication());
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static void screenshot(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        screenshot(activity, "target/start.png");
        System.out.println("started " + activity.getClass().getName() + " against " + Settings.serverHost
                + "; screenshot: target/start.png");
    }
}
