package com.meldetec.rutando.rcisneros.manager.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.AppStart;
import com.meldetec.rutando.rcisneros.AppText;
import com.meldetec.rutando.rcisneros.level.model.Area;
import com.meldetec.rutando.rcisneros.level.model.GuideItem;
import com.meldetec.rutando.rcisneros.level.model.Navigator;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;
import com.meldetec.rutando.rcisneros.user.model.CurrentUser;
import com.meldetec.rutando.rcisneros.user.model.User;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sample catalogue (stubs/data/catalogue.sql) imported and loaded as ProjectManager does with a
 * catalogue file, with guide 1 downloaded and guide 12 downloaded in an older version. Robolectric's
 * locale is English, so the texts are read in en.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectStoreTest {

    @Rule
    public final AppStart app = new AppStart();

    private ProjectStore store;

    /**
     * Records the downloaded guides in datosAplicacion.db and loads the sample catalogue, as the server
     * replacement builds it, into a new store.
     */
    public static ProjectStore loadSampleCatalogue(AppStart app) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager.init(context);
        JGTextManager.initialize(context, AppText.TextKeys.class);

        JGDatabase appData = DatabaseManager.getInstance().getDatabase(0);
        assertTrue(appData.open());
        appData.execSQL("INSERT INTO guias(id_guia, dataVersion, removable, base) VALUES (1, 1, 1, '1.db'), (12, 0, 1, '12.db')");
        appData.close();

        ProjectStore store = new ProjectStore();
        assertTrue(store.importDatabase(new File(app.serverDir, "db/catalogue.db")));
        assertTrue(store.load(false));
        return store;
    }

    @Before
    public void setUp() throws Exception {
        store = loadSampleCatalogue(app);
    }

    @Test
    public void listsTheProgramItsPackagesTheirGuidesAndTheLinks() {
        assertEquals(1, store.getTimestamp());
        assertEquals(1, store.getProgramCount());
        assertEquals(3, store.getRouteCount());
        assertEquals("Mills route", store.getRouteById(12).getText());

        // the project screen's program (mapId 0) with its packages and their guides, as the menu loads them
        Navigator program = store.getProgramById(0);
        assertEquals(3, (int) program.getId());
        program.retainLevel(2);
        List<Area> packages = program.getLinkedAreas();
        List<String> titles = new ArrayList<>();
        for (Area area : packages)
            titles.add(area.getTitle());
        assertEquals(Arrays.asList("Free", "Premium", "Favourites"), titles);
        Area free = packages.get(0);
        free.retainLevel(2);
        assertEquals(2, free.getGuides().size());
        assertEquals(1, (int) free.getGuides().get(0).getId());
        assertEquals(12, (int) free.getGuides().get(1).getId());
        free.releaseLevel(2);

        List<GuideItem> links = store.getLinksByGroup("main");
        assertEquals(2, links.size());
        assertEquals("Premium routes\nWith the Premium package", links.get(1).getText());
        assertSame(packages.get(1), links.get(1).getArea());
        program.releaseLevel(2);
        program.release();
    }

    @Test
    public void appliesDownloadsPackagesAndTheUsersSubscriptionsToTheGuideStates() {
        // 4 view, 5 update (the downloaded version is older), 2 buy (in package Premium)
        assertEquals(4, store.getRouteById(1).getState());
        assertEquals(5, store.getRouteById(12).getState());
        assertEquals(2, store.getRouteById(2).getState());

        // a user who bought Premium and holds its subscription, as ProjectManager.applyPackageFilter applies them
        JGDatabase appData = DatabaseManager.getInstance().getDatabase(0);
        assertTrue(appData.open());
        appData.execSQL("UPDATE users SET purchases = ?, suscription = ? WHERE idUser = 0",
                "<c><p id=\"Premium\"/></c>", "<s><x programa=\"*\" area=\"2\" guia=\"*\"/></s>");
        appData.close();
        CurrentUser session = new CurrentUser();
        assertTrue(session.loadUser(appData, 0));
        User user = session.getUser();
        store.applyPackageFilter(user.getPurchases());
        RouteCache.updateSubscriptions(user.getSubscriptions());

        // 3 download
        assertEquals(3, store.getRouteById(2).getState());
        assertEquals(4, store.getRouteById(1).getState());
    }
}
