/*
 * Builds a portrait, code-only settings screen with one row per Option. Each row shows a button
 * that cycles through that option's values and saves the choice immediately to the shared "game"
 * preferences. GameEnv reads the same prefKey/def pairs and exports them under envKey at the next
 * game launch. OPTIONS, ROW_LABELS and SECTION are parallel arrays read by the same index, so they
 * must keep the same length and order.
 */
package io.github.quaneren;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Game settings — stored in the shared "game" preferences, each mapped to an
 * env key that GameEnv exports at the next launch. */
public class SettingsActivity extends Activity {

    /**
     * values and labels are parallel: labels[i] is the text shown for values[i]. def is the stored
     * string used when nothing is saved.
     */
    static final class Option {
        final String prefKey, envKey;
        final String[] values, labels;
        final String def;
        Option(String prefKey, String envKey, String[] values, String[] labels, String def) {
            this.prefKey = prefKey; this.envKey = envKey; this.values = values;
            this.labels = labels; this.def = def;
        }
    }

    /**
     * Order sets both the on-screen row order and the order GameEnv exports the keys. Entry i
     * pairs with ROW_LABELS[i] and SECTION[i], and each array here has nine entries.
     */
    static final Option[] OPTIONS = {
            new Option("display_mode", "NX_DISPLAY_MODE",
                    new String[]{"fit", "stretch", "original"},
                    new String[]{"Fit (centered)", "Fill (full screen)", "Original"}, "fit"),
            new Option("handheld", "NX_HANDHELD",
                    new String[]{"1", "0"}, new String[]{"720p", "1080p"}, "1"),
            new Option("touch_show", "NX_TOUCH_SHOW",
                    new String[]{"1", "0"}, new String[]{"On", "Off"}, "1"),
            new Option("touch_native", "NX_TOUCH_NATIVE",
                    new String[]{"1", "0"}, new String[]{"On", "Off"}, "0"),
            new Option("touch_size", "NX_TOUCH_SIZE",
                    new String[]{"75", "100", "125"}, new String[]{"Small", "Normal", "Large"}, "100"),
            new Option("touch_opacity", "NX_TOUCH_OPACITY",
                    new String[]{"50", "85", "100"}, new String[]{"Low", "Normal", "High"}, "85"),
            new Option("pad_layout", "NX_PAD_LAYOUT",
                    new String[]{"nintendo", "xbox"}, new String[]{"Nintendo", "Xbox"}, "nintendo"),
            new Option("show_fps", "NX_SHOW_FPS",
                    new String[]{"0", "1"}, new String[]{"Off", "On"}, "0"),
            new Option("fps_cap", "NX_FPS_CAP",
                    new String[]{"60", "30"}, new String[]{"60 fps", "30 fps"}, "60"),
    };

    static final String[] ROW_LABELS = {
            "Display:", "Resolution:", "On-screen buttons:", "Native touch:",
            "Button size:", "Button opacity:", "Physical gamepad buttons:", "FPS counter:", "Frame rate:"
    };

    /**
     * A non-null entry adds a bold heading above that row: index 0 gets "Display", 2 gets
     * "Controls" and 7 gets "Performance".
     */
    static final String[] SECTION = {
            "Display", null, "Controls", null, null, null, null, "Performance", null
    };

    SharedPreferences prefs() {
        return getSharedPreferences(GameEnv.PREFS, MODE_PRIVATE);
    }

    /**
     * Maps a saved string to a value index, falling back to def's index and then to 0. For
     * touch_size, saved "125" gives 2, and an unknown "200" falls to def "100", giving 1.
     */
    static int pickIndex(Option o, String saved) {
        for (int i = 0; i < o.values.length; i++) {
            if (o.values[i].equals(saved)) return i;
        }
        for (int i = 0; i < o.values.length; i++) {
            if (o.values[i].equals(o.def)) return i;
        }
        return 0;
    }

    /**
     * Converts dp to pixels using the screen density, rounded. At density 2.0, dp(32) is 64 px. At
     * 1.5, dp(6) is 9 px.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.rgb(0x14, 0x04, 0x06));
        int pad = dp(32);
        column.setPadding(pad, pad, pad, pad);

        TextView heading = new TextView(this);
        heading.setText("Settings");
        heading.setTextColor(Color.WHITE);
        heading.setTextSize(22);
        column.addView(heading);

        TextView note = new TextView(this);
        note.setText("Applies from the next launch.");
        note.setTextColor(Color.LTGRAY);
        note.setTextSize(14);
        note.setPadding(0, dp(4), 0, dp(12));
        column.addView(note);

        for (int i = 0; i < OPTIONS.length; i++) {
            final Option option = OPTIONS[i];
            String label = ROW_LABELS[i];
            if (SECTION[i] != null) {
                TextView sectionLabel = new TextView(this);
                sectionLabel.setText(SECTION[i]);
                sectionLabel.setTextColor(Color.WHITE);
                sectionLabel.setTextSize(16);
                sectionLabel.setTypeface(null, Typeface.BOLD);
                sectionLabel.setPadding(0, dp(12), 0, dp(4));
                column.addView(sectionLabel);
            }

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));

            TextView rowLabel = new TextView(this);
            rowLabel.setText(label);
            rowLabel.setTextColor(Color.LTGRAY);
            rowLabel.setTextSize(14);
            row.addView(rowLabel, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // Each tap cycles to the next value and saves it.
            final Button cycle = new Button(this);
            cycle.setTextSize(14);
            cycle.setAllCaps(false);
            cycle.setTextColor(Color.WHITE);
            cycle.setMinWidth(dp(160));
            // The initial label comes from the stored value, or from def if nothing is stored.
            int index = pickIndex(option, prefs().getString(option.prefKey, option.def));
            cycle.setText(option.labels[index]);
            cycle.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Re-reads the preference on each tap instead of keeping a local index, so the
                    // button always advances from the stored value.
                    int current = pickIndex(option,
                            prefs().getString(option.prefKey, option.def));
                    // Wraps to the first value. For fps_cap, index 0 ("60") goes to 1 ("30"). For
                    // touch_size, index 2 ("125") goes to (2+1)%3 = 0 ("75").
                    int next = (current + 1) % option.values.length;
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the next tap's read already sees this value.
                    prefs().edit().putString(option.prefKey, option.values[next]).apply();
                    cycle.setText(option.labels[next]);
                }
            });
            row.addView(cycle);
            column.addView(row);
        }

        Button back = new Button(this);
        back.setText("Back");
        back.setTextSize(16);
        back.setAllCaps(false);
        back.setPadding(0, dp(8), 0, dp(8));
        back.setOnClickListener(new View.OnClickListener() {
            // Settings are saved on every tap, so Back only needs to close the screen.
            @Override public void onClick(View v) { finish(); }
        });
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        backLp.topMargin = dp(16);
        column.addView(back, backLp);

        ScrollView scroll = new ScrollView(this);
        // Stretches the column to at least the screen height so its background fills short
        // content, while longer lists still scroll.
        scroll.setFillViewport(true);
        // FrameLayout params because ScrollView lays out its child as a FrameLayout. A
        // wrap-content height lets the column grow past the screen and scroll.
        column.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(column);
        setContentView(scroll);
    }
}
