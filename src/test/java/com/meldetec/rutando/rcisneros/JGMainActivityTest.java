/*
 * Tests the main screen's fragment navigation with the PlatformBack shadow, after setUp has
 * started the app. guideLink is an explicit VIEW intent for guide 1, which is not downloaded yet.
 * Screens are fragments looked up by tag. The tests cover the pending-guide screen and its cancel
 * dialog, a pending guide surviving recreation and then being popped by back, and help opening at
 * the page of the screen that called it.
 */
package com.meldetec.rutando.rcisneros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.meldetec.rutando.rcisneros.cache.ProjectManager;
import com.meldetec.rutando.rcisneros.stylable.SKHelpActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen's navigation (guide links, back, recreation) and its help, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "es-rES", shadows = AppStart.PlatformBack.class)
public class JGMainActivityTest {

    @Rule
    public final AppStart app = new AppStart();
    /**
     * Set in setUp only after app.start(), so it is the started application.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        app.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** A link to guide 1, which is not downloaded yet. */
    private Intent guideLink() {
        // setClass makes the link explicit, so it opens JGMainActivity directly instead of being
        // resolved through intent filters.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://rutando.example/app/guia/1")).setClass(context, JGMainActivity.class);
    }

    private static Fragment screen(JGMainActivity activity, String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String pendingGuideTitle(JGMainActivity activity) {
        // The pending guide's title sits inside the fragment's guide item view.
        return ((TextView) screen(activity, "GuidePendingFragment").getView().findViewById(R.id.guideItemView)
                .findViewById(R.id.titleLabel)).getText().toString();
    }

    @Test
    public void guideOnlyLinkShowsTheGuideDownloadingAndItsCancelClosesIt() throws Exception {
        AppStart.holdDownloads();
        JGMainActivity activity = app.open(guideLink()).get();
        assertTrue(screen(activity, "GuidePendingFragment").isVisible());
        assertEquals("Agua", pendingGuideTitle(activity));
        // Opening the link has already given route 1 a mini card in the project store.
        assertTrue(ProjectManager.getInstance().getProjectStore().getRouteById(1).getMiniCard() != null);

        screen(activity, "GuidePendingFragment").getView().findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Cancelar la descarga de la guía Ruta del Agua?", shadowOf(dialog).getMessage().toString());
        // Confirming the cancel removes the pending screen. settle lets the fragment transaction
        // run before the fragments are looked up.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        assertNull(screen(activity, "GuidePendingFragment"));
        assertTrue(screen(activity, "ProjectFragment").isVisible());
    }

    @Test
    public void stackSurvivesRecreationAndBackPopsIt() throws Exception {
        AppStart.holdDownloads();
        ActivityController<JGMainActivity> controller = app.open(guideLink());
        // recreate() replaces the activity, and controller.get() returns the new instance. The
        // title therefore only matches if the pending screen was restored from saved state.
        controller.recreate();
        AppStart.settle();
        JGMainActivity activity = controller.get();
        assertEquals("Agua", pendingGuideTitle(activity));

        // Back pops the pending screen and returns to the project screen; the activity does not
        // finish.
        activity.onBackPressed();
        AppStart.settle();
        assertNull(screen(activity, "GuidePendingFragment"));
        assertTrue(screen(activity, "ProjectFragment").isVisible());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void helpOpensAtThePageOfTheScreenItIsCalledFrom() throws Exception {
        // A plain intent with no link opens the main screen at its project screen, so help must
        // start at page 1.
        JGMainActivity activity = app.open(new Intent(context, JGMainActivity.class)).get();
        activity.findViewById(R.id.btnHelp).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(SKHelpActivity.class.getName(), help.getComponent().getClassName());

        SKHelpActivity helpActivity = Robolectric.buildActivity(SKHelpActivity.class, help).setup().get();
        TextView page = (TextView) helpActivity.findViewById(R.id.helpText);
        assertEquals(context.getString(R.string.help_page_1), page.getText().toString());
        helpActivity.findViewById(R.id.btnNext).performClick();
        // Next on the help screen moves on to page 2.
        assertEquals(context.getString(R.string.help_page_2), page.getText().toString());
    }
}
