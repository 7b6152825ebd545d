/*
 * Builds the start screen as one scrolling portrait column of headed sections and buttons, and
 * records the player's choices for the game side to read. Game and update picks go through the
 * system document picker and come back in onActivityResult. There they are stored as a persisted
 * content URI plus a display name in GameEnv's preferences, while key picks are copied into the
 * app's files folder. refresh redraws the status text from those preferences and the prod.keys
 * file. It runs on resume, after every picker result and when the update switch flips. Play starts
 * GameActivity only when GameEnv.validateGameFiles passes, and logs are handed to a viewer through
 * LogProvider. The static readConfig and writeConfig helpers read and write the KEY=VALUE
 * config.txt that the other screens and tests share.
 */
package io.github.quaneren;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The start screen: picks the game, its update and the keys, and opens the game, the settings,
 * the button editor and the logs. */
public class Launcher extends Activity {
    /**
     * Request codes passed to pick and matched in onActivityResult; any code other than PICK_GAME
     * or PICK_UPDATE falls into the key-import branch, so a new code needs its own branch there.
     */
    static final int PICK_GAME = 1, PICK_UPDATE = 2, PICK_PROD_KEYS = 3, PICK_TITLE_KEYS = 4;
    /**
     * Created in onCreate and written only by refresh, so refresh must not run before onCreate has
     * set it.
     */
    TextView status;

    /** The app's external files folder, where the game writes nx.log and reads config.txt. */
    static File dataDir() {
        // Built from the external storage root rather than a Context, so static callers such as
        // the tests and LogProvider checks can reach the same folder without an activity.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/io.github.quaneren/files");
    }

    /** Where an imported key file (prod.keys, title.keys) is kept. */
    static File keysFile(Context ctx, String name) {
        return new File(ctx.getFilesDir(), name);
    }

    /** KEY=VALUE lines in file order; a missing file gives an empty map. */
    static Map<String, String> readConfig(File f) {
        // LinkedHashMap keeps the first position of each key, so a read followed by writeConfig
        // rewrites keys in their original order; a repeated key keeps its first position but takes
        // the last value.
        Map<String, String> m = new LinkedHashMap<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                // Only the first '=' splits, so "A=b=c" gives key "A" and value "b=c"; lines with
                // no '=' or starting with '=' (an empty key) are skipped.
                int eq = line.indexOf('=');
                if (eq > 0) m.put(line.substring(0, eq), line.substring(eq + 1));
            }
        } catch (IOException e) {
            // A missing or unreadable file leaves what was read so far.
        }
        return m;
    }

    /** Writes the map as KEY=VALUE lines, making the folder if needed. False if the write fails. */
    static boolean writeConfig(File f, Map<String, String> m) {
        // Assumes f has a parent folder; the mkdirs result is not checked, and a folder that still
        // cannot be written shows up as the IOException below.
        f.getParentFile().mkdirs();
        // Opening fails with an IOException when f is itself a directory, which the controls
        // editor test uses to force a false result.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> e : m.entrySet()) {
                // Keys and values are written as given; readConfig splits at the first '=', so a
                // key containing '=' would not read back the same.
                w.write(e.getKey() + "=" + e.getValue() + "\n");
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    int dp(int value) {
        // Converts density-independent pixels to pixels, rounding to nearest; for example 32 at
        // density 2.0 gives 64.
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

        section(column, "Game", R.drawable.ic_tab_game);
        status = new TextView(this);
        status.setTextColor(Color.LTGRAY);
        status.setTextSize(14);
        column.addView(status);
        button(column, "Choose game", v -> pick(PICK_GAME));
        button(column, "Choose update", v -> pick(PICK_UPDATE));
        Switch updateOn = new Switch(this);
        updateOn.setText("Use the update");
        updateOn.setTextColor(Color.LTGRAY);
        // The default of true must match the one refresh uses, so an update with no stored flag
        // counts as on in both places.
        updateOn.setChecked(GameEnv.prefs(this).getBoolean("update_enabled", true));
        // GameEnv reads the flag with getBoolean, so it is stored as a boolean.
        updateOn.setOnCheckedChangeListener((b, on) -> {
            GameEnv.prefs(this).edit().putBoolean("update_enabled", on).apply();
            // Redraws at once so the status line shows ", on" or ", off" without leaving the
            // screen.
            refresh();
        });
        column.addView(updateOn);
        button(column, "Play", v -> play())
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);

        section(column, "Data", R.drawable.ic_tab_data);
        button(column, "Import prod.keys", v -> pick(PICK_PROD_KEYS));
        button(column, "Import title.keys", v -> pick(PICK_TITLE_KEYS));
        button(column, "View log", v -> viewLog("nx.log"));
        button(column, "View previous log", v -> viewLog("nx.log.prev"));

        section(column, "Settings", R.drawable.ic_tab_setting);
        button(column, "Settings",
                v -> startActivity(new Intent(this, SettingsActivity.class)));
        button(column, "On-screen buttons",
                v -> startActivity(new Intent(this, ControlsEditor.class)));

        ScrollView scroll = new ScrollView(this);
        // With fillViewport the wrap-content column is stretched to at least the screen height, so
        // the background colour fills a short screen too.
        scroll.setFillViewport(true);
        column.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(column);
        setContentView(scroll);
    }

    void section(LinearLayout column, String title, int icon) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextColor(Color.WHITE);
        header.setTextSize(18);
        header.setTypeface(null, Typeface.BOLD);
        header.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        header.setCompoundDrawablePadding(dp(8));
        header.setPadding(0, dp(16), 0, dp(4));
        column.addView(header);
    }

    Button button(LinearLayout column, String text, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(16);
        // Keeps the labels exactly as written instead of upper-casing them.
        b.setAllCaps(false);
        b.setOnClickListener(onClick);
        column.addView(b, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen comes back, including after another screen, so the status
        // always reflects the current preferences and key file.
        refresh();
    }

    void refresh() {
        SharedPreferences prefs = GameEnv.prefs(this);
        // When no update is chosen the status shows "none" and skips the on/off and readability
        // flags; otherwise it reads, for example, "update.nsp, off, unreadable".
        String update = prefs.getString("update_name", null);
        // An empty prod.keys file has length 0 and is shown as missing, the same as an absent
        // file.
        status.setText("Game: " + prefs.getString("name", "not chosen")
                + "\nUpdate: " + (update == null ? "none" : update
                        + (prefs.getBoolean("update_enabled", true) ? ", on" : ", off")
                        + (GameEnv.updateReadable(this) ? "" : ", unreadable"))
                + "\nprod.keys: "
                + (keysFile(this, "prod.keys").length() > 0 ? "in place" : "missing"));
    }

    void pick(int request) {
        // Accepts any MIME type, since the game and key files are not filtered by type.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled or empty pick stores nothing and skips refresh, so an earlier choice stays
        // as it was.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == PICK_GAME || request == PICK_UPDATE) {
            // The game process opens the document later, so the read grant has to persist.
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The prefix selects the keys "uri"/"name" or "update_uri"/"update_name" that refresh
            // and GameEnv read.
            String prefix = request == PICK_GAME ? "" : "update_";
            GameEnv.prefs(this).edit().putString(prefix + "uri", uri.toString())
                    .putString(prefix + "name", displayName(uri)).apply();
        } else {
            File dest = keysFile(this, request == PICK_PROD_KEYS ? "prod.keys" : "title.keys");
            // The source is opened before dest, so a source that cannot be opened throws before
            // dest is truncated and the previous key file is left unchanged.
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (Exception e) {
                Toast.makeText(this, "Could not import " + dest.getName() + ": " + e,
                        Toast.LENGTH_LONG).show();
            }
        }
        refresh();
    }

    String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Uses the provider's display name when it has one; a null cursor, an empty result, a
            // null name or a query error falls through to the URI's last path segment.
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {
        }
        return uri.getLastPathSegment();
    }

    void play() {
        // GameEnv.validateGameFiles decides; the Launcher tests show it fails with no game chosen
        // or with an empty prod.keys.
        if (GameEnv.validateGameFiles(this)) {
            startActivity(new Intent(this, GameActivity.class));
        } else {
            Toast.makeText(this, "Choose the game and prod.keys first.", Toast.LENGTH_LONG).show();
        }
    }

    void viewLog(String name) {
        File f = new File(dataDir(), name);
        // Checks the file first so a missing log gives a short message instead of an empty viewer.
        if (!f.isFile()) {
            Toast.makeText(this, name + " does not exist yet.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The file is shared as a LogProvider content URI and the read grant lets the viewer
            // app open it; with no viewer installed, startActivity throws
            // ActivityNotFoundException.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(LogProvider.uriForFile(this, f), "text/plain")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can view " + name + ".", Toast.LENGTH_SHORT).show();
        }
    }
}
