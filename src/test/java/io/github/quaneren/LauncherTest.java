/*
 * Checks the start screen through its buttons. Picks store the game and update URI, name and
 * persisted grant, and key imports copy bytes. The update switch and the status line are covered,
 * along with Play's check for the game and a non-empty prod.keys, the buttons that open other
 * screens, and handing logs to a viewer. Each test starts a fresh Launcher, and prefs is the same
 * GameEnv preferences the Launcher writes.
 */
package io.github.quaneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    Launcher launcher;
    SharedPreferences prefs;

    @Before
    public void start() {
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        prefs = GameEnv.prefs(launcher);
    }

    @Test
    public void chooseGameStoresItsUriAndNameAndKeepsTheGrant() throws Exception {
        File game = Ui.file("game.nsp", "game");
        Ui.pick(launcher, "Choose game", game);
        // The stored URI is the picked file's URI as a string, and its read grant is kept as a
        // persisted permission.
        assertEquals(Uri.fromFile(game).toString(), prefs.getString("uri", null));
        assertEquals("game.nsp", prefs.getString("name", null));
        assertEquals(Uri.fromFile(game),
                launcher.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(launcher.status.getText().toString().contains("Game: game.nsp"));

        Ui.click(launcher, "Choose game");
        IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        // A cancelled picker returns no data, so the earlier name must stay.
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("game.nsp", prefs.getString("name", null));
    }

    @Test
    public void importKeysCopiesTheirBytes() throws Exception {
        // The key files hold the picked bytes unchanged.
        Ui.pick(launcher, "Import prod.keys", Ui.file("a.keys", "prod = 1"));
        Ui.pick(launcher, "Import title.keys", Ui.file("b.keys", "title = 2"));
        assertEquals("prod = 1", new String(Files.readAllBytes(
                Launcher.keysFile(launcher, "prod.keys").toPath())));
        assertEquals("title = 2", new String(Files.readAllBytes(
                Launcher.keysFile(launcher, "title.keys").toPath())));
        assertTrue(launcher.status.getText().toString().contains("prod.keys: in place"));

        // A file that does not exist cannot be opened, so the import fails with a message starting
        // with the destination's name.
        Ui.pick(launcher, "Import prod.keys", new File(launcher.getCacheDir(), "gone.keys"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not import prod.keys"));
    }

    @Test
    public void updateIsPickedAndSwitchedOff() throws Exception {
        File update = Ui.file("update.nsp", "update");
        Ui.pick(launcher, "Choose update", update);
        assertEquals(Uri.fromFile(update).toString(), prefs.getString("update_uri", null));
        assertEquals("update.nsp", prefs.getString("update_name", null));
        // The trailing newline shows the line ends after "on", with no ", unreadable" flag.
        assertTrue(launcher.status.getText().toString().contains("Update: update.nsp, on\n"));

        update.delete();
        // After the file is deleted and the switch is flipped, the flag is stored as false and the
        // status shows both "off" and "unreadable".
        Ui.click(launcher, "Use the update");
        assertFalse(prefs.getBoolean("update_enabled", true));
        assertTrue(launcher.status.getText().toString().contains("update.nsp, off, unreadable"));
    }

    @Test
    public void playStartsTheGameOnlyWithTheGameAndProdKeys() throws Exception {
        Ui.click(launcher, "Play");
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("Choose the game and prod.keys first.", ShadowToast.getTextOfLatestToast());

        Ui.pick(launcher, "Choose game", Ui.file("game.nsp", "game"));
        // An empty prod.keys still counts as missing. Clearing the started activities and toasts
        // leaves only what Play itself produces to check.
        Ui.pick(launcher, "Import prod.keys", Ui.file("empty.keys", ""));
        shadowOf(launcher).clearNextStartedActivities();
        ShadowToast.reset();
        Ui.click(launcher, "Play");
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("Choose the game and prod.keys first.", ShadowToast.getTextOfLatestToast());

        // Any non-empty prod.keys, together with a chosen game, lets Play start the game.
        Ui.pick(launcher, "Import prod.keys", Ui.file("prod.keys", "key"));
        Ui.click(launcher, "Play");
        assertEquals(GameActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsAndButtonEditorOpen() {
        Ui.click(launcher, "Settings");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        Ui.click(launcher, "On-screen buttons");
        assertEquals(ControlsEditor.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logsGoToAViewerWhenTheyExist() throws Exception {
        Launcher.dataDir().mkdirs();
        Files.write(new File(Launcher.dataDir(), "nx.log").toPath(), "booted".getBytes());
        Ui.click(launcher, "View log");
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The viewer's URI is read back through the content resolver and gives the log's contents.
        assertEquals("booted", new String(launcher.getContentResolver()
                .openInputStream(view.getData()).readAllBytes()));

        Ui.click(launcher, "View previous log");
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("nx.log.prev does not exist yet.", ShadowToast.getTextOfLatestToast());

        // With activity checking on, starting an intent nothing handles throws
        // ActivityNotFoundException, which the Launcher turns into a message.
        shadowOf(launcher.getApplication()).checkActivities(true);
        Ui.click(launcher, "View log");
        assertEquals("No app can view nx.log.", ShadowToast.getTextOfLatestToast());
    }
}
