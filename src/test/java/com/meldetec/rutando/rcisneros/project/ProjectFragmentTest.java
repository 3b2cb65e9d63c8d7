/*
 * Drives JGMainActivity's project menu through Robolectric in Spanish, set by the es-rES
 * qualifier, against the content server that AppStart starts. One test switches the selected
 * package and checks it survives a recreation; another downloads a guide while watching the
 * progress text, then deletes it through its confirmation dialog; a third holds downloads and
 * cancels one. Helpers read the titles of the laid-out rows, check a dialog's message and press
 * one of its buttons, and read the resource id behind a row's status icon.
 */
package com.meldetec.rutando.rcisneros.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.rcisneros.AppStart;
import com.meldetec.rutando.rcisneros.JGMainActivity;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.cache.ProjectManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The project menu (packages, guides, downloads) from the app's start against the content server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "es-rES", shadows = AppStart.PlatformBack.class)
public class ProjectFragmentTest {

    @Rule
    public final AppStart app = new AppStart();
    private ActivityController<JGMainActivity> screen;
    private JGMainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The app is started before the activity opens, so the screen loads against a running
        // server.
        app.start();
        screen = app.open(new Intent(RuntimeEnvironment.getApplication(), JGMainActivity.class));
        activity = screen.get();
    }

    @Test
    public void menuShowsThePackagesAndTheGuidesOfTheSelectedOne() throws Exception {
        RecyclerView packages = (RecyclerView) activity.findViewById(R.id.guidePackageList);
        RecyclerView guides = (RecyclerView) activity.findViewById(R.id.guideList);
        assertEquals(Arrays.asList("Libres", "Premium"), texts(packages, R.id.titleLabel));
        assertEquals(Arrays.asList("Agua", "Molinos"), texts(guides, R.id.titleLabel));

        // After the click, settle lets the posted work run before the guide list is read again.
        packages.getChildAt(1).performClick();
        AppStart.settle();
        assertEquals(Arrays.asList("Castillo"), texts(guides, R.id.titleLabel));

        // the system recreates the screen: the chosen package stays
        activity = screen.recreate().get();
        // The recreated screen also needs its pending work to run before its new guide list is
        // read.
        AppStart.settle();
        assertEquals(Arrays.asList("Castillo"), texts((RecyclerView) activity.findViewById(R.id.guideList), R.id.titleLabel));
    }

    @Test
    public void downloadShowsItsProgressInTheRowOffersToOpenTheGuideAndDeleteAsksFirst() throws Exception {
        final View row = guideRow(0);
        // Collects every text set on the row's progress label during the download, so the
        // percentages can be checked after it ends.
        final List<String> progress = new ArrayList<>();
        ((TextView) row.findViewById(R.id.titleProgress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { progress.add(s.toString()); }
        });
        // Before downloading, the row shows the download icon.
        assertEquals(R.drawable.p2_btn_descargar_guia, statusImage(row));

        row.performClick();
        // Waits until any dialog exists, which here is the dialog shown when the download ends.
        AppStart.waitFor("download finished", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(1, app.server.getRequestCount("downloadGuide"));
        // The collected texts are the failure message, so a failing run shows what the label
        // actually displayed.
        assertTrue(progress.toString(), progress.stream().anyMatch(text -> text.matches("Descargando la guía: \\d+%")));
        answer("La guía Ruta del Agua se ha descargado.", AlertDialog.BUTTON_NEGATIVE);
        // The row is looked up again rather than reusing row, since the list may have rebound its
        // rows after the download.
        assertEquals(R.drawable.p2_btn_ver_guia, statusImage(guideRow(0)));

        // The same delete button asks to delete a downloaded guide here, and at 429 asks to cancel
        // a guide still downloading.
        guideRow(0).findViewById(R.id.btnDelete).performClick();
        answer("¿Borrar la guía Ruta del Agua?", AlertDialog.BUTTON_POSITIVE);
        AppStart.waitFor("guide deleted", () -> "Se ha borrado la guía.".equals(message()));
        assertEquals(R.drawable.p2_btn_descargar_guia, statusImage(guideRow(0)));
    }

    @Test
    public void cancelAsksFirstThenStopsTheDownload() throws Exception {
        // Downloads are held so the cancel lands while the guide is still in progress; the server
        // then never gets a downloadGuide request, as the last assertion checks.
        AppStart.holdDownloads();
        guideRow(0).performClick();
        AppStart.settle();
        guideRow(0).findViewById(R.id.btnDelete).performClick();
        answer("¿Cancelar la descarga de la guía Ruta del Agua?", AlertDialog.BUTTON_POSITIVE);
        AppStart.waitFor("download cancelled", () -> "Se ha cancelado la descarga.".equals(message()));
        assertEquals(R.drawable.p2_btn_descargar_guia, statusImage(guideRow(0)));
        // A cancelled download leaves the guide without a mini card.
        assertNull(ProjectManager.getInstance().getProjectStore().getRouteById(1).getMiniCard());
        assertEquals(0, app.server.getRequestCount("downloadGuide"));
    }

    /** The texts of the views with that id in the list's rows, in order. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> result = new ArrayList<>();
        // Only rows currently laid out as children are read, and rows without a view of that id
        // are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View label = list.getChildAt(i).findViewById(id);
            if (label != null)
                result.add(((TextView) label).getText().toString());
        }
        return result;
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Checks the dialog on screen asks that text and presses one of its buttons. */
    private static void answer(String text, int button) {
        assertEquals(text, message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Running the main looper lets the button's effects happen before the caller's next check.
        ShadowLooper.idleMainLooper();
    }

    private View guideRow(int index) {
        // The list is found again on each call because the activity can change, as it does after
        // recreate().
        return ((RecyclerView) activity.findViewById(R.id.guideList)).getChildAt(index);
    }

    private static int statusImage(View row) {
        // Robolectric's drawable shadow keeps the resource id the drawable was created from, so it
        // can be compared with R.drawable values.
        return shadowOf(((ImageView) row.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId();
    }
}
