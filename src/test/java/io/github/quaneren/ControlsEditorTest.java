/*
 * Exercises ControlsEditor on a landscape 1920x1080dp mdpi screen: loading positions and hidden
 * buttons from config.txt, the game frame for each display mode, group drags with clamping and
 * overlap marks, hiding, the overflow menu, and saving. config.txt is written with
 * Launcher.writeConfig in Launcher.dataDir(), the same file the editor reads and saves. drag and
 * touch build real MotionEvents whose times rise 50 ms per event. menu opens the "⋯" button's
 * popup and fires the item with a given title.
 */
package io.github.quaneren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.PopupMenu;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ControlsEditorTest {
    /**
     * Button indices into the editor's pos and hidden arrays, as the assertions below use them.
     */
    static final int A = 0, B = 1, X = 2, Y = 3, L3 = 14, UP = 10, RIGHT = 13;
    final SharedPreferences prefs = GameEnv.prefs(RuntimeEnvironment.getApplication());
    final File config = new File(Launcher.dataDir(), "config.txt");
    /**
     * Each touch adds 50 ms, so a DOWN, UP, DOWN sequence puts the second press 100 ms after the
     * first, close enough to count as a double tap.
     */
    long time = 1000;

    static ControlsEditor open() {
        return Robolectric.buildActivity(ControlsEditor.class).setup().get();
    }

    void writeConfig(String... keyValues) {
        Map<String, String> m = new LinkedHashMap<>();
        // Arguments are taken as key, value pairs; an odd count would throw on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
        assertTrue(Launcher.writeConfig(config, m));
    }

    /** A finger at button i's centre, moved by dx, dy pixels, then lifted. */
    void drag(ControlsEditor e, int i, float dx, float dy) {
        // Positions are stored as fractions of the view size, so the pixel centre is the fraction
        // times the width or height.
        float x = e.pos[i][0] * e.view.getWidth(), y = e.pos[i][1] * e.view.getHeight();
        touch(e, MotionEvent.ACTION_DOWN, x, y);
        touch(e, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(e, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    void touch(ControlsEditor e, int action, float x, float y) {
        time += 50;
        e.view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    static void menu(ControlsEditor e, String title) {
        Ui.click(e, "⋯");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Every item whose title matches is clicked; a title that matches nothing does
            // nothing.
            if (title.equals(item.getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
    }

    @Test
    public void openingLaysTheSavedLayoutOverTheScaledDefaults() {
        // Entries split on ';' and fields on ','. A gets all three numbers, B has a non-number and
        // X too few fields so both keep their defaults, and the unknown name and "junk" are
        // ignored. Hidden names are trimmed, so " L3" counts and NOPE is dropped.
        writeConfig("NX_TOUCH_LAYOUT", "A:0.5,0.4,0.06;B:0.1,x,0.2;X:0.2,0.3;NOPE:0.1,0.1,0.1;junk",
                "NX_TOUCH_HIDDEN", "Y, L3,NOPE");
        prefs.edit().putString("touch_size", "125").apply();
        ControlsEditor e = open();
        // touch_size 125 gives a scale of 1.25, 300 is capped at 1.6, and a non-number falls back
        // to 1.
        assertEquals(1.25f, e.sizeScale, 0);
        assertArrayEquals(new float[]{0.5f, 0.4f, 0.06f}, e.pos[A], 0);
        assertArrayEquals(ControlsEditor.DEFAULTS[B], e.pos[B], 0);
        assertArrayEquals(ControlsEditor.DEFAULTS[X], e.pos[X], 0);
        assertTrue(e.hidden[Y] && e.hidden[L3]);
        assertFalse(e.hidden[A] || e.hidden[B]);

        prefs.edit().putString("touch_size", "300").apply();
        assertEquals(1.6f, open().sizeScale, 0);
        prefs.edit().putString("touch_size", "big").apply();
        assertEquals(1f, open().sizeScale, 0);
    }

    @Test
    public void theGameFrameFollowsTheDisplayMode() {
        ControlsEditor e = open();
        e.view.layout(0, 0, 2400, 1080);
        // On a 2400x1080 view "fit" gives a 16:9 frame 1080 high and 1920 wide, centred with
        // (2400-1920)/2 = 240 on each side. "stretch" fills the view, and "original" is 1280x720
        // at the bottom left, starting at y = 1080-720 = 360.
        assertArrayEquals(new float[]{240, 0, 2160, 1080}, e.view.gameArea(), 0.01f);
        prefs.edit().putString("display_mode", "stretch").apply();
        assertArrayEquals(new float[]{0, 0, 2400, 1080}, e.view.gameArea(), 0);
        prefs.edit().putString("display_mode", "original").apply();
        assertArrayEquals(new float[]{0, 360, 1280, 1080}, e.view.gameArea(), 0);
        prefs.edit().putString("display_mode", "zoom").apply();
        assertArrayEquals(new float[]{240, 0, 2160, 1080}, e.view.gameArea(), 0.01f);
    }

    @Test
    public void aDragMovesTheWholeGroupInsideTheViewAndMarksOverlaps() {
        ControlsEditor e = open();
        int w = e.view.getWidth(), h = e.view.getHeight();
        float bx = e.pos[B][0], upX = e.pos[UP][0];
        // Moving A also moves B by the same fraction (-100/w) but leaves UP in place, so A and B
        // drag as one group.
        drag(e, A, -100, -50);
        assertEquals(bx - 100f / w, e.pos[B][0], 1e-5);
        assertEquals(upX, e.pos[UP][0], 0);

        // A far drag is clamped so A's right edge, its radius r(A) from the centre, meets the
        // view's edge, and B keeps its 0.05 offset from A.
        drag(e, A, 5000, 0);
        assertEquals(1f - e.view.r(A) / w, e.pos[A][0], 1e-5);
        assertEquals(e.pos[A][0] - 0.05f, e.pos[B][0], 1e-5);

        assertFalse(e.view.touches(Y) || e.view.touches(RIGHT));
        // Dragging Y by the pixel gap between the two centres puts it on RIGHT, and both are then
        // reported as touching.
        drag(e, Y, (e.pos[RIGHT][0] - e.pos[Y][0]) * w, (e.pos[RIGHT][1] - e.pos[Y][1]) * h);
        assertTrue(e.view.touches(Y) && e.view.touches(RIGHT));
    }

    @Test
    public void aDoubleTapOrATapInHideModeHidesAndShows() {
        ControlsEditor e = open();
        float x = e.pos[B][0] * e.view.getWidth(), y = e.pos[B][1] * e.view.getHeight();
        touch(e, MotionEvent.ACTION_DOWN, x, y);
        touch(e, MotionEvent.ACTION_UP, x, y);
        assertFalse(e.hidden[B]);
        // The second press within the double-tap gap hides B on DOWN, without waiting for UP.
        touch(e, MotionEvent.ACTION_DOWN, x, y);
        assertTrue(e.hidden[B]);

        menu(e, "Hide buttons");
        assertTrue(e.hideMode);
        float[] before = e.pos[X].clone();
        // In hide mode a drag only toggles hiding; the position stays exactly as before.
        drag(e, X, 300, 0);
        assertTrue(e.hidden[X]);
        assertArrayEquals(before, e.pos[X], 0);
    }

    @Test
    public void menuResetsCancelsAndHelps() {
        ControlsEditor e = open();
        drag(e, A, -100, -50);
        menu(e, "Hide buttons");
        drag(e, X, 0, 0);
        menu(e, "Reset");
        assertArrayEquals(ControlsEditor.DEFAULTS[A], e.pos[A], 0);
        assertFalse(e.hidden[X] || e.hideMode);

        menu(e, "Help");
        assertEquals(true, ShadowAlertDialog.getLatestAlertDialog().isShowing());
        menu(e, "Cancel");
        assertTrue(e.isFinishing());
        // Cancel finishes without writing config.txt.
        assertFalse(config.exists());
    }

    @Test
    public void saveKeepsOtherKeysAndReopensAsSaved() {
        // A key the editor does not own must survive the save.
        writeConfig("NX_OTHER", "kept");
        ControlsEditor e = open();
        drag(e, A, -100, -50);
        menu(e, "Hide buttons");
        drag(e, L3, 0, 0);
        Ui.click(e, "Save");
        assertEquals("Button positions saved", ShadowToast.getTextOfLatestToast());
        assertTrue(e.isFinishing());
        Map<String, String> saved = Launcher.readConfig(config);
        assertEquals("kept", saved.get("NX_OTHER"));
        // Hidden buttons are saved by name; only L3 was hidden here.
        assertEquals("L3", saved.get("NX_TOUCH_HIDDEN"));
        assertEquals(e.serialize(), saved.get("NX_TOUCH_LAYOUT"));

        ControlsEditor again = open();
        for (int i = 0; i < ControlsEditor.NAMES.length; i++) {
            // The small tolerance allows for positions going through text and back.
            assertArrayEquals(e.pos[i], again.pos[i], 1e-4f);
        }
        assertTrue(again.hidden[L3]);
    }

    @Test
    public void saveThatCannotWriteStaysOpen() {
        // Making config.txt a directory makes Launcher.writeConfig return false, so Save must
        // report the failure and keep the editor open.
        config.mkdirs();
        ControlsEditor e = open();
        Ui.click(e, "Save");
        assertEquals("Failed to write config.txt", ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
    }
}
