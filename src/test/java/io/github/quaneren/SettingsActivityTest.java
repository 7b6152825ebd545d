/*
 * Checks the settings screen, where each row is a label followed by a value button. The button
 * shows the saved value or its default, and each tap stores the next value in the preferences,
 * wrapping at the end of the list.
 */
package io.github.quaneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    final SharedPreferences prefs = GameEnv.prefs(RuntimeEnvironment.getApplication());

    static Button row(SettingsActivity a, String label) {
        View text = Ui.find(a.getWindow().getDecorView(), label, false);
        // Relies on each label and its value button sharing one parent, with the button as the
        // second child.
        return (Button) ((ViewGroup) text.getParent()).getChildAt(1);
    }

    @Test
    public void rowsShowTheSavedValueOrTheDefault() {
        prefs.edit().putString("show_fps", "1").putString("touch_size", "90")
                .putString("display_mode", "original").apply();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("On", row(a, "FPS counter:").getText());
        // A stored size of "90" displays as "Normal".
        assertEquals("Normal", row(a, "Button size:").getText());
        assertEquals("Original", row(a, "Display:").getText());
        // A frame rate that was never saved shows the default of 60 fps.
        assertEquals("60 fps", row(a, "Frame rate:").getText());
    }

    @Test
    public void aTapSavesTheNextValueAndWraps() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button size = row(a, "Button size:");
        // From the default, one tap stores "125" (Large) and the next wraps around to "75"
        // (Small).
        size.performClick();
        assertEquals("125", prefs.getString("touch_size", null));
        assertEquals("Large", size.getText());
        size.performClick();
        assertEquals("75", prefs.getString("touch_size", null));
        assertEquals("Small", size.getText());

        Ui.click(a, "Back");
        assertTrue(a.isFinishing());
    }
}
