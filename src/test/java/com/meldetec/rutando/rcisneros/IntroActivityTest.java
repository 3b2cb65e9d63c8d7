/*
 * Drives the intro screen through its SKIntroActivity subclass under Robolectric in a Spanish
 * landscape configuration, against the content server that the AppStart rule provides. openIntro
 * builds, sets up and idles the activity, from the launcher intent or from a given intent. Tests
 * then click its views and poll with waitFor for the asynchronous results: paging through news,
 * the audio preference, entering the main screen, the close dialog, a single-guide download, a
 * redeem-code link and the server-unavailable frame. With LazyApplication on, the application is
 * created only when context() first asks for it, so a test can change AppConfig after the app has
 * started but before the intro opens.
 */
package com.meldetec.rutando.rcisneros;

import static com.meldetec.rutando.rcisneros.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.meldetec.rutando.rcisneros.Global.JGUrl;
import com.meldetec.rutando.rcisneros.cache.ProjectManager;
import com.meldetec.rutando.rcisneros.stylable.SKIntroActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The intro screen, from the app's start (MainApp, as the manifest declares) against the content server
 * replacement on the plist's address, or without it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "es-rES-w640dp-h360dp-land")
public class IntroActivityTest {

    /**
     * The rule supplies the server the intro reads from; the last test stops it through
     * app.server.
     */
    @Rule
    public final AppStart app = new AppStart();

    @Before
    public void setUp() {
        // the phone plays the intro music
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The app, started (MainApp) the first time it is asked for. */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private IntroActivity openIntro(Intent intent) {
        // setup() runs the activity through create, start and resume. Idling the main looper then
        // runs the work those callbacks posted before the test reads any view.
        IntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return intro;
    }

    private IntroActivity openIntro() {
        // The launch intent of the app's own package, the one a tap on the launcher icon would
        // send.
        return openIntro(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    private static void turnPage(View button) {
        button.performClick();
        // Two seconds of looper time let the page change's delayed work finish before the title is
        // read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void introShowsTheServersNewsAndNextAndPreviousTurnThePage() throws Exception {
        IntroActivity intro = openIntro();
        TextView title = intro.findViewById(R.id.backgroundTitle);
        // The news arrive from the server asynchronously, so the test polls until the title has
        // text before comparing it.
        waitFor("news", () -> title.getText().length() > 0);
        assertEquals("Descubre la ruta del Mudéjar", title.getText().toString());

        turnPage(intro.findViewById(R.id.btnNext));
        assertEquals("Bienvenido a la comarca", title.getText().toString());
        turnPage(intro.findViewById(R.id.btnPrevious));
        assertEquals("Descubre la ruta del Mudéjar", title.getText().toString());
    }

    @Test
    public void audioToggleIsStoredInItsPreference() throws Exception {
        IntroActivity intro = openIntro();
        View audio = intro.findViewById(R.id.btnAudio);
        assertTrue(audio.isSelected());

        audio.performClick();
        assertFalse(audio.isSelected());
        // The preference is read with the opposite default each time, so the assertion fails if
        // the key was never written; the same holds for the read with default false below.
        assertFalse(AppConfig.getPreferences().getBoolean("audioIntroEnabled", true));
        audio.performClick();
        assertTrue(audio.isSelected());
        assertTrue(AppConfig.getPreferences().getBoolean("audioIntroEnabled", false));
    }

    @Test
    public void enterOpensTheMainScreen() throws Exception {
        IntroActivity intro = openIntro();
        View enter = intro.findViewById(R.id.viewEnter);
        // Enter only becomes visible some time after the intro opens, so clicking it earlier would
        // test nothing.
        waitFor("Enter", enter::isShown);

        enter.performClick();
        // Robolectric records the started intent instead of starting the activity, so the test
        // builds JGMainActivity from that intent itself.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(JGMainActivity.class.getName(), next.getComponent().getClassName());
        JGMainActivity main = Robolectric.buildActivity(JGMainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getFragmentManager().findFragmentByTag("ProjectFragment").isAdded());
    }

    @Test
    public void backAsksToCloseTheApp() throws Exception {
        IntroActivity intro = openIntro();
        intro.onBackPressed();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context().getString(R.string.main_alert_close_app), shadowOf(alert).getMessage().toString());
        // Showing the dialog alone must not finish the activity; only the positive button below
        // does.
        assertFalse(intro.isFinishing());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void singleGuideModeDownloadsTheGuideWithItsStatusAndEnterOpensIt() throws Exception {
        context();
        // once the app has started: as MainApp sets it from the plist key singleGuide when it is true
        AppConfig.singleGuide = true;
        ProjectManager.getInstance().setBroadcastEnabled(false);
        IntroActivity intro = openIntro();
        final TextView status = intro.findViewById(R.id.progressText);
        final View enter = intro.findViewById(R.id.viewEnter);
        // While the guide downloads, the status text ends in "%" and Enter stays hidden; Enter
        // appears only once the download ends.
        waitFor("download status", () -> status.isShown() && status.getText().toString().endsWith("%"));
        assertFalse(enter.isShown());
        waitFor("guide downloaded", enter::isShown);

        enter.performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        // The main screen receives the guide as a JGUrl parcelable inside the "bundle" extra. Type
        // 5 with host "1" stands for guide 1, matching the guide-link type checked in JGUrlTest.
        JGUrl guide = next.getBundleExtra("bundle").getParcelable("com.meldetec.rutando.JGMainActivity.showItem");
        assertEquals(5, guide.getType());
        assertEquals("1", guide.getHostAndPath());
    }

    @Test
    public void viewIntentRedeemsItsCodeAndShowsTheResult() throws Exception {
        // A VIEW link whose first path segment is the app's pathToken string. The resolveActivity
        // check confirms that the manifest routes such links to SKIntroActivity.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://guia.example/" + context().getString(R.string.pathToken) + "/show/PREMIUM-PLUS"));
        assertEquals(SKIntroActivity.class.getName(),
                context().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        openIntro(link);
        waitFor("redeem result", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Código canjeado."));
        // Exactly one consumeRedeemCode request reached the server, so the code was redeemed once,
        // not retried.
        assertEquals(1, app.server.getRequestCount("consumeRedeemCode"));
    }

    @Test
    public void withoutServerAndNetworkTheServerUnavailableFrameShows() throws Exception {
        // With the server stopped before the intro opens, the frame still stays hidden until
        // connectivity is reported lost.
        app.server.stop();
        IntroActivity intro = openIntro();
        View unavailable = intro.findViewById(R.id.serverUnavailableFrame);
        assertFalse(unavailable.isShown());

        // the phone loses its network
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The CONNECTIVITY_ACTION broadcast lets
        // registered receivers see that change.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("server unavailable", unavailable::isShown);
        assertFalse(intro.findViewById(R.id.viewEnter).isShown());
    }
}
