/*
 * Checks LogProvider through the content resolver. Only nx.log and nx.log.prev in
 * Launcher.dataDir() can be queried, typed and read, and other names, missing logs, write modes
 * and insert, update or delete are refused.
 */
package io.github.quaneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogProviderTest {
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    static Uri uri(String name) {
        // The authority must be the one LogProvider is registered under, or the resolver finds no
        // provider.
        return Uri.parse("content://io.github.quaneren.public.logprovider/" + name);
    }

    @Test
    public void aViewerReadsTheLogs() throws Exception {
        Launcher.dataDir().mkdirs();
        Files.write(new File(Launcher.dataDir(), "nx.log.prev").toPath(), "last run".getBytes());
        try (Cursor c = resolver.query(uri("nx.log.prev"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("nx.log.prev", c.getString(c.getColumnIndexOrThrow("_display_name")));
            // _size is the file length in bytes: "last run" has 8.
            assertEquals(8, c.getLong(c.getColumnIndexOrThrow("_size")));
        }
        assertEquals("text/plain", resolver.getType(uri("nx.log.prev")));
        assertEquals("last run", new String(resolver.openInputStream(uri("nx.log.prev")).readAllBytes()));
    }

    @Test
    public void otherNamesMissingLogsWritesAndOtherModesAreRefused() throws Exception {
        Launcher.dataDir().mkdirs();
        Files.write(new File(Launcher.dataDir(), "config.txt").toPath(), "A=1".getBytes());
        Files.write(new File(Launcher.dataDir(), "nx.log").toPath(), "log".getBytes());
        // config.txt exists in the same folder but is refused by name; nx.log.prev is refused
        // because it was not written in this test.
        assertNull(resolver.query(uri("config.txt"), null, null, null, null));
        assertNull(resolver.query(uri("nx.log.prev"), null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri("config.txt")));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri("nx.log.prev")));
        // Opening "rw" fails even though nx.log exists, so only reading is allowed.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri("nx.log"), "rw"));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(uri("nx.log"), new ContentValues()));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.update(uri("nx.log"), new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri("nx.log"), null, null));
    }
}
