/*
 * The start command (README, "Start"): mvn -q test -Dtest=stubs.Phone
 *
 * A phone and a person, with Robolectric as the phone: the content server replacement (ContentServer) runs on
 * the address of src/main/assets/appData.plist, the phone creates the app as its manifest declares (the
 * <application> class, then the launcher activity found through the package manager), the person waits for
 * the intro to sync and show its news, presses Enter and looks at the main screen. Each screen reached is
 * drawn to target/screens/<n>-<name>.png (Robolectric's native graphics). Nothing of the app's own logic is
 * here: only what the phone's system does (start activities, rotate, play sound, draw) and what a person does.
 * Its name ends in neither Test nor Tests, so the plain `mvn test` leaves it out.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.rcisneros.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rES-hdpi")
public class Phone {
    private static final File SCREENS = new File("target/screens");
    private static ContentServer server;
    private int screens;

    @BeforeClass
    public static void startServer() throws Exception {
        // the phone's shared storage (where the app keeps guides, maps and news) is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new ContentServer(ContentServer.DEFAULT_PORT, new File("stubs/data"),
                Files.createTempDirectory("rc-content-server").toFile());
        server.start();
        say("content server replacement running on " + server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.stop();
        say("content server stopped");
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        say("phone switched on: the app process started with " + app.getClass().getName() + " (manifest <application>)");
        // the phone's sound system plays any sound it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity intro = open(launcher);
        say("tapped the app's icon: " + intro.getClass().getName() + " opened");

        final View enter = intro.findViewById(R.id.viewEnter);
        final TextView title = intro.findViewById(R.id.backgroundTitle);
        final ViewGroup gallery = intro.findViewById(R.id.backgroundGallery);
        waitUntil("the intro shows its news and the Enter button", 60, () -> enter.isShown()
                && title.getText().length() > 0 && showsPicture(gallery));
        pass(1000);
        say("the intro shows the news \"" + title.getText() + "\" and " + ((TextView) intro.findViewById(R.id.labelEnter)).getText());
        screenshot(intro, "intro");

        enter.performClick();
        say("pressed " + ((TextView) intro.findViewById(R.id.labelEnter)).getText());
        Intent next = shadowOf(intro).getNextStartedActivity();
        if (next == null)
            throw new AssertionError("Enter started no screen");
        final Activity main = open(next);
        final ViewGroup content = main.findViewById(R.id.main_container);
        waitUntil("the main screen shows its content", 30, () -> content.getChildCount() > 0 && content.getChildAt(0).isShown());
        pass(1500);
        say(main.getClass().getName() + " opened");
        screenshot(main, "main");
        say("done: " + screens + " screens in " + SCREENS.getPath() + "/");
    }

    /**
     * The phone starts the activity the intent names, as far as the screen being visible, with the screen
     * turned the way the activity asks.
     */
    private static Activity open(Intent intent) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        switch (info.screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                RuntimeEnvironment.setQualifiers("+w640dp-h360dp-land");
                break;
            default:
                RuntimeEnvironment.setQualifiers("+w360dp-h640dp-port");
        }
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        pass(100);
        return activity;
    }

    private static boolean showsPicture(ViewGroup gallery) {
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View child = gallery.getChildAt(i);
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable)
                return true;
        }
        return false;
    }

    /** Time passes for the app: its main thread runs and its background threads work. */
    private static void pass(int millis) throws InterruptedException {
        for (int t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void waitUntil(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited " + seconds + " s in vain for " + what);
            pass(50);
        }
    }

    private void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, (++screens) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void say(String what) {
        System.out.println("phone: " + what);
    }
}
