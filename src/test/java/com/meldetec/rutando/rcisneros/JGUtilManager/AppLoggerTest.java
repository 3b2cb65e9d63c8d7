/*
 * Checks AppLogger against the log table of database 3: rows are logged, exported as
 * entity-escaped XML, and the exported rows are deleted using the bound the export returns.
 * countRows opens the database, counts the rows and closes it again, so it can be polled safely
 * inside waitFor.
 */
package com.meldetec.rutando.rcisneros.JGUtilManager;

import static com.meldetec.rutando.rcisneros.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.AppStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLoggerTest {

    @Rule
    public final AppStart app = new AppStart();

    /**
     * Each call opens and closes the database itself, so repeated polling leaves nothing open.
     */
    private static int countRows() {
        JGDatabase db = DatabaseManager.getInstance().getDatabase(3);
        db.open();
        CursorReader cursor = db.query("SELECT COUNT(*) FROM log");
        cursor.moveToNext();
        int rows = cursor.getInt(0);
        cursor.close();
        db.close();
        return rows;
    }

    @Test
    public void recordsRowsExportsThemAndDeletesTheExportedOnes() throws Exception {
        // the app's logger, once its first sync has sent the rows logged so far and deleted them
        app.start();
        // The app's first sync empties the table, so the counts below start from zero.
        waitFor("log sent", () -> countRows() == 0);
        AppLogger.log(3);
        AppLogger.log(5, "guide 12", "no file");
        // Logging completes asynchronously, so the count is polled rather than read at once.
        waitFor("rows", () -> countRows() == 2);

        // first is the bound later passed to deleteUpTo. second is the XML, with its markup
        // escaped as entities; the second row's d and e attributes hold its two strings.
        Pair<Long, String> export = AppLogger.getInstance().exportLogsXml();
        assertTrue(export.second, export.second.startsWith("&lt;data&gt;&lt;log id=&quot;"));
        assertTrue(export.second, export.second.contains(" t=&quot;3&quot; tm=&quot;"));
        assertTrue(export.second, export.second.endsWith("d=&quot;guide 12&quot; e=&quot;no file&quot; /&gt;&lt;/data&gt;"));

        AppLogger.log(4);
        waitFor("third row", () -> countRows() == 3);
        // The row logged after the export survives: 3 rows minus the 2 exported leaves 1.
        AppLogger.getInstance().deleteUpTo(export.first);
        assertEquals(1, countRows());
    }
}
