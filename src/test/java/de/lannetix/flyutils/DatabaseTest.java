/*
 * Checks the library's database, translation and file helpers under Robolectric against the app's
 * bundled database and resources. The database test deletes the copied database first, so that
 * initialize has to copy it. It then overwrites the copy with a marker to show that a later
 * initialize leaves an existing copy alone, and that installDatabase with true replaces it. The
 * translation test stores the language in the "settings" preferences before bootstrapping. It
 * reads the loaded table through TestSupport.translations, which reads a private field of
 * Translations.
 */
package de.lannetix.flyutils;

import static de.alravan.freewifi.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import de.lannetix.flyutils.core.AppBootstrap;
import de.lannetix.flyutils.core.AssetCache;
import de.lannetix.flyutils.core.Translations;
import de.lannetix.flyutils.database.DatabaseHelper;
import de.lannetix.flyutils.database.DatabaseManager;
import de.lannetix.flyutils.download.FileCopier;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Counts the rows of the bundled table. The tests expect 3, so changing the shipped database's
     * content breaks them.
     */
    private static int count(DatabaseHelper database) {
        try (Cursor cursor = database.query("SELECT count(*) FROM OBJ_F5C4A513")) {
            // A cursor starts before its first row, and count(*) yields exactly one row, so the
            // cursor must move there before getInt.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void databasesAreCopiedOnceAndQueriedAgainAfterClose() throws Exception {
        // The location where initialize places the copy. The test later writes here to see whether
        // the copy gets replaced.
        File copy = new File(app().getApplicationInfo().dataDir, "databases/flyutils.sqlite");
        copy.delete();
        DatabaseManager manager = new DatabaseManager();
        manager.initialize(app());
        DatabaseHelper database = manager.getDatabase("flyutils", app());

        assertEquals(3, count(database));
        database.close();
        // The same count after close shows that a closed helper reopens on the next query instead
        // of failing.
        assertEquals(3, count(database));
        // A failing query gives null rather than throwing. This holds even for a database name
        // with no file behind it.
        assertNull(database.query("SELECT * FROM missing_table"));
        assertNull(manager.getDatabase("missing", app()).query("SELECT 1"));
        database.close();

        // A marker that the bundled database could not contain: if initialize copied again, the
        // assertion below would see other bytes.
        Files.write(copy.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        new DatabaseManager().initialize(app());
        assertEquals("kept", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // With true, the copy is installed over the marker, so the count is 3 again.
        manager.installDatabase(app(), "flyutils", true);
        assertEquals(3, count(manager.getDatabase("flyutils", app())));
    }

    @Test
    public void translationsUseTheStoredLanguageAndFallBackPerEmptyCell() throws Exception {
        // The language has to be stored before initManager runs.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("langIso", "de").commit();
        AppBootstrap.initManager(app());

        // German text comes back although "en" is passed, so the language stored in settings takes
        // precedence over the argument.
        Translations.loadTranslations(app(), "en");

        Map<String, String> strings = translations();
        assertEquals("Verbinden", strings.get("hotspot::connect"));
        assertEquals("FAQ", strings.get("hotspot::faq"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void helpersCopyFilesAddSuffixesAndScaleDp() throws Exception {
        FileCopier copier = new FileCopier(app());
        File source = new File(app().getFilesDir(), "source.txt");
        File target = new File(app().getFilesDir(), "sub/target.txt");
        Files.write(source.toPath(), "eins".getBytes(StandardCharsets.UTF_8));

        // The sub folder does not exist in the files dir beforehand, so copyFile has to create the
        // target's parent.
        assertTrue(copier.copyFile(source, target));
        assertEquals("eins", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // Copying leaves the source in place.
        assertTrue(source.exists());
        // copyStream overwrites the existing target: "eins" becomes "zwei".
        assertTrue(copier.copyStream(new ByteArrayInputStream("zwei".getBytes(StandardCharsets.UTF_8)), target));
        assertEquals("zwei", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        // The suffix goes before the extension, joined by "_". An empty suffix leaves the name as
        // it was.
        assertEquals("logo_small.png", AssetCache.addSuffix("logo.png", "small"));
        assertEquals("logo.png", AssetCache.addSuffix("logo.png", ""));
        assertEquals(30, AppBootstrap.dpToPx(10, app()));
    }
}
