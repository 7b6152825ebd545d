/*
 * Runs the real path from Launcher to GameActivity. Before each test it clears the NX_ variables
 * and chooses a game, an update and a non-empty prod.keys through the Launcher's pickers. play
 * taps Play and builds the started intent into a GameActivity. The tests then read the environment
 * that launch exported, through the ShadowLinuxEnv stub behind Os.getenv, and drive the back menu.
 */
package io.github.quaneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.system.Os;
import io.github.quaneren.stubs.ShadowLinuxEnv;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    Launcher launcher;
    File game, update;

    @Before
    public void chooseFiles() throws Exception {
        // Each launch is a new game process with no NX_ variables of its own yet.
        ShadowLinuxEnv.ENV.keySet().removeIf(k -> k.startsWith("NX_"));
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        game = Ui.file("game.nsp", "game");
        update = Ui.file("update.nsp", "update");
        Ui.pick(launcher, "Choose game", game);
        Ui.pick(launcher, "Choose update", update);
        Ui.pick(launcher, "Import prod.keys", Ui.file("a.keys", "prod"));
        // Drops the picker intents so play() sees only the intent started by Play.
        shadowOf(launcher).clearNextStartedActivities();
    }

    /** Taps Play and starts what it started, as Android would. */
    ActivityController<GameActivity> play() {
        Ui.click(launcher, "Play");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // Checks the intent targets GameActivity before building the activity from it.
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GameActivity.class, started).setup();
    }

    /** The back gesture, from API 33: the callback that the activity registered. */
    static void gesture(GameActivity activity) {
        // Calls the top back callback registered on the window, which stands in for the system
        // back gesture.
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
    }

    static String fdTarget(String fd) throws Exception {
        // /proc/self/fd/N links to the file behind descriptor N, so the canonical path shows which
        // file an exported descriptor opened.
        return new File("/proc/self/fd/" + fd).getCanonicalPath();
    }

    @Test
    public void launchExportsTheGameEnvironment() throws Exception {
        Ui.pick(launcher, "Import title.keys", Ui.file("b.keys", "title"));
        GameEnv.prefs(launcher).edit().putString("show_fps", "1").apply();
        GameActivity activity = play().get();
        assertFalse(activity.isFinishing());
        assertEquals(game.getCanonicalPath(), fdTarget(Os.getenv("NX_GAME_FD")));
        assertEquals("game.nsp", Os.getenv("NX_GAME_NAME"));
        assertEquals("1", Os.getenv("NX_SHOW_FPS"));
        // Settings that were never saved are exported with their defaults, a 60 fps cap and "fit"
        // display.
        assertEquals("60", Os.getenv("NX_FPS_CAP"));
        assertEquals("fit", Os.getenv("NX_DISPLAY_MODE"));
        assertEquals(Launcher.keysFile(launcher, "prod.keys").getPath(), Os.getenv("NX_KEYS"));
        assertEquals(Launcher.keysFile(launcher, "title.keys").getPath(), Os.getenv("NX_TITLE_KEYS"));
        assertEquals(update.getCanonicalPath(), fdTarget(Os.getenv("NX_UPDATE_FD")));
        assertEquals("update.nsp", Os.getenv("NX_UPDATE_NAME"));
    }

    @Test
    public void anUpdateSwitchedOffOrUnreadableIsSkipped() {
        // The game process is reused: the first launch's update must not reach the next one.
        assertNotNull(play().get());
        // Switches the update off; the game still starts but no update descriptor is exported, and
        // NX_TITLE_KEYS is absent because no title.keys was imported in this test.
        Ui.click(launcher, "Use the update");
        assertFalse(play().get().isFinishing());
        assertNotNull(Os.getenv("NX_GAME_FD"));
        assertNull(Os.getenv("NX_TITLE_KEYS"));
        assertNull(Os.getenv("NX_UPDATE_FD"));

        Ui.click(launcher, "Use the update");
        // The switch is back on, but the deleted file makes the update unreadable, so neither its
        // descriptor nor its name is exported.
        update.delete();
        assertFalse(play().get().isFinishing());
        assertNull(Os.getenv("NX_UPDATE_FD"));
        assertNull(Os.getenv("NX_UPDATE_NAME"));
    }

    @Test
    public void withoutTheGameOrKeysTheGameRefusesAndFinishes() throws Exception {
        // An empty prod.keys counts as missing, so an activity started directly finishes with the
        // same message the Launcher shows.
        Ui.pick(launcher, "Import prod.keys", Ui.file("empty.keys", ""));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Choose the game and prod.keys"));

        Ui.pick(launcher, "Import prod.keys", Ui.file("a.keys", "prod"));
        // Removing the stored game URI makes the launch refuse as well, and no game descriptor is
        // exported.
        GameEnv.prefs(launcher).edit().remove("uri").apply();
        assertTrue(Robolectric.buildActivity(GameActivity.class).setup().get().isFinishing());
        assertNull(Os.getenv("NX_GAME_FD"));
    }

    @Test
    public void backOpensOneMenuThatContinuesOrLeaves() {
        ActivityController<GameActivity> controller = play();
        GameActivity activity = controller.get();
        activity.onBackPressed();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        // A back gesture while the menu is showing must not open a second menu.
        gesture(activity);
        assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());

        // The positive button continues, closing the menu and keeping the game running.
        menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isShowing());
        assertFalse(activity.isFinishing());

        gesture(activity);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second.isShowing());
        // The negative button leaves the game by finishing the activity.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        activity.onBackPressed();
        AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        // Destroying the activity while the menu is up must also close the menu.
        controller.destroy();
        assertFalse(third.isShowing());
    }
}
