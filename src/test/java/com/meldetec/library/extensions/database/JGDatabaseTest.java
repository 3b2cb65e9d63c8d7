/*
 * Tests JGDatabase on SQLite files in a temporary folder. It covers settings and info values,
 * queries through CursorReader, table and column checks, blob columns stored as files, import and
 * copy that move files, row and schema merging, and DatabaseManager seeding from APK assets. The
 * news helper creates a file with a Fondo table and closes it, so each later check opens and
 * closes the database around its queries.
 */
package com.meldetec.library.extensions.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JGDatabaseTest {

    /**
     * TemporaryFolder gives each test an empty root, so file names can repeat across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * With the f_%s pattern, row 5's image is expected as a file named f_5 after import.
     */
    private static final JGDatabase.BlobColumn IMAGE = new JGDatabase.BlobColumn("Fondo", "image", "id_fondo", "f_%s");

    /** A news-like database: Fondo(id_fondo, text, image) with the given rows (id, text, image byte). */
    private JGDatabase news(String name, Object[]... rows) {
        JGDatabase db = new JGDatabase(new File(folder.getRoot(), name));
        // The file does not exist yet, and a successful open here is what creates it.
        assertTrue(db.open());
        db.execSQL("CREATE TABLE Fondo (id_fondo INTEGER PRIMARY KEY, text TEXT, image BLOB)");
        // row[2] is cast to Byte, so each row must pass a (byte), which is stored as a one-byte
        // blob.
        for (Object[] row : rows)
            db.execSQL("INSERT INTO Fondo VALUES (?, ?, ?)", row[0], row[1], new byte[]{(Byte) row[2]});
        // The helper returns a closed database, so callers open it again as needed.
        db.close();
        return db;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes are read one at a time until read returns -1, and the stream is closed afterwards.
        for (int b; (b = in.read()) >= 0; )
            out.write(b);
        in.close();
        return out.toByteArray();
    }

    private static String text(JGDatabase db, int id) {
        assertTrue(db.open());
        CursorReader cursor = db.query("SELECT text FROM Fondo WHERE id_fondo = ?", String.valueOf(id));
        // Null stands for a missing row, which lets tests prove that a row is gone.
        String text = cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        db.close();
        return text;
    }

    @Test
    public void settingsQueriesAndBlobsOfOneFile() throws Exception {
        JGDatabase db = news("guide.db", new Object[]{7, "hola", (byte) 42});

        db.setSetting("dataVersion", "3");
        // The keys differ only in case, so the second call overwrites the first: a single setting
        // with the value 4, readable under dataversion.
        db.setSetting("DATAVERSION", "4");
        db.setInfo("languages", "es-ES");
        assertEquals(4, db.getSettings().getInt("dataversion", 0));
        assertEquals(1, db.getSettings().size());
        // Info keys are also matched regardless of case.
        assertEquals("es-ES", db.getInfo().getString("Languages"));

        assertTrue(db.open());
        CursorReader cursor = db.query("SELECT id_fondo, text FROM Fondo WHERE id_fondo = ?", "7");
        // isValid is checked before moveToNext, and the column name TEXT matches text regardless
        // of case.
        assertTrue(cursor.isValid() && cursor.moveToNext());
        assertEquals("hola", cursor.getString("TEXT", null));
        cursor.close();
        // A query on a missing table returns a cursor whose isValid is false.
        assertFalse(db.query("SELECT nothing FROM nowhere").isValid());
        // Table and column names are matched regardless of case.
        assertTrue(db.hasTable("fondo") && db.hasColumn("Fondo", "IMAGE") && !db.hasColumn("Fondo", "style"));
        db.close();

        // openBlob works while the database is closed, and returns null for an id with no row.
        assertArrayEquals(new byte[]{42}, read(db.openBlob("7", IMAGE)));
        assertNull(db.openBlob("8", IMAGE));
    }

    @Test
    public void importMovesTheFileAndExportsItsBlobColumns() throws Exception {
        JGDatabase target = new JGDatabase("/data/news.db", folder.getRoot(), true);
        JGDatabase download = news("download.tmp", new Object[]{5, "nueva", (byte) 9});
        ArrayList<JGDatabase.Column> columns = new ArrayList<>();
        columns.add(IMAGE);

        // Importing with the image column listed moves the downloaded file into the target and
        // writes row 5's image out as the file f_5.
        assertTrue(JGDatabase.importFrom(new File(folder.getRoot(), "download.tmp"), target, true, columns));
        // The source file is gone, so the import moves the file rather than copying it.
        assertFalse(download.exists());
        assertEquals("nueva", text(target, 5));
        assertArrayEquals(new byte[]{9}, read(target.openBlob("5", IMAGE)));
        assertTrue(new File(target.getDirectory(), "f_5").exists());
        assertTrue(target.open());
        CursorReader cursor = target.query("SELECT image FROM Fondo");
        // Once exported, the image column in the table reads as null.
        assertTrue(cursor.moveToNext() && cursor.getBlob(0) == null);
        cursor.close();
        target.close();

        // A full update replaces the file; the merged one is then deleted
        JGDatabase update = news("update.db", new Object[]{6, "otra", (byte) 1});
        // prepareForCopy is called on the update before it is copied over the target.
        update.prepareForCopy();
        JGDatabase.copy(update, target, true, null);
        assertFalse(update.exists());
        // The copy replaces the whole file, so row 5 from the import is gone and only row 6
        // remains.
        assertNull(text(target, 5));
        assertEquals("otra", text(target, 6));
    }

    @Test
    public void mergeUpsertsRowsAndGrowsTheSchemaOnlyWhenAsked() {
        JGDatabase current = news("current.db", new Object[]{1, "uno", (byte) 1}, new Object[]{2, "dos", (byte) 2});
        // The update changes row 2, adds row 3, and also gains a style column and a paquetes
        // table.
        JGDatabase update = news("update.db", new Object[]{2, "DOS", (byte) 2}, new Object[]{3, "tres", (byte) 3});
        assertTrue(update.open());
        update.execSQL("ALTER TABLE Fondo ADD COLUMN style INTEGER");
        update.execSQL("CREATE TABLE paquetes (id_paquete INTEGER, id_item INTEGER)");
        update.execSQL("INSERT INTO paquetes VALUES (1, 3)");
        update.close();

        Set<Object> changed = new HashSet<>();
        // With the last two flags false, rows are upserted (1 kept, 2 replaced, 3 added) but the
        // new table and column are not added. The changed set gets the table name in lower case.
        assertTrue(current.merge(update, true, null, changed, false, false));
        assertEquals(Set.of("fondo"), changed);
        assertEquals("uno", text(current, 1));
        assertEquals("DOS", text(current, 2));
        assertEquals("tres", text(current, 3));
        assertTrue(current.open());
        assertFalse(current.hasTable("paquetes") || current.hasColumn("Fondo", "style"));
        current.close();

        // The same merge with both flags true adds the paquetes table and the style column and
        // records paquetes as changed.
        assertTrue(current.merge(update, true, null, changed, true, true));
        assertTrue(current.open());
        assertTrue(current.hasTable("paquetes") && current.hasColumn("Fondo", "style"));
        current.close();
        assertTrue(changed.contains("paquetes"));
    }

    @Test
    public void managerSeedsItsDatabasesFromAssetsOnlyWhenAbsent() throws Exception {
        news("seed.db", new Object[]{1, "semilla", (byte) 1});
        File apk = folder.newFile("seeds.apk");
        // The seed file is packed into an APK-style zip under assets/datosAplicacion.db.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/datosAplicacion.db"));
            zip.write(Files.readAllBytes(new File(folder.getRoot(), "seed.db").toPath()));
            zip.closeEntry();
        }
        // An AssetManager is created by reflection and pointed at the zip, and the wrapped context
        // hands it to DatabaseManager.
        final AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        // The app data file is absent at first, so it is filled from the asset and row 1 reads
        // semilla.
        JGDatabase appData = new DatabaseManager(context).getDatabase(DatabaseManager.APPDATA);
        assertEquals("semilla", text(appData, 1));
        appData.setSetting("idUser", "5");
        // A second manager still sees idUser, so it does not overwrite the existing file, and
        // index 0 reaches the same database as APPDATA.
        assertEquals("5", new DatabaseManager(context).getDatabase(0).getSettings().getString("idUser"));
    }
}
