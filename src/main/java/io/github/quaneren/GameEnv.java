package io.github.quaneren;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import java.io.File;

/** Wires up the SAF game/update descriptors and keys for the game process via env vars. */
public final class GameEnv {
    private GameEnv() {}
    static final String PREFS = "game";

    /**
     * GameEnv and SettingsActivity share this preferences file. The keys read here must match the
     * prefKey values that SettingsActivity writes.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the recorded update descriptor can still be opened. */
    static boolean updateReadable(Context ctx) {
        // If no update was ever chosen, this reports false rather than throwing.
        String uriStr = prefs(ctx).getString("update_uri", null);
        if (uriStr == null) return false;
        try (ParcelFileDescriptor pfd = ctx.getContentResolver()
                .openFileDescriptor(Uri.parse(uriStr), "r")) {
            return pfd != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The configured game file opens and prod.keys is non-empty.
     */
    static boolean validateGameFiles(Context ctx) {
        // Checks only what setupGameEnv requires. The update and title.keys are optional and are
        // not checked.
        String uriStr = prefs(ctx).getString("uri", null);
        if (uriStr == null) {
            return false;
        }
        try (ParcelFileDescriptor pfd = ctx.getContentResolver()
                .openFileDescriptor(Uri.parse(uriStr), "r")) {
            if (pfd == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return Launcher.keysFile(ctx, "prod.keys").length() > 0;
    }

    /**
     * Export the game/keys/settings env vars from the chosen files for the
     * game process to consume during a normal NativeActivity launch.
     */
    static boolean setupGameEnv(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        String uriStr = prefs.getString("uri", null);
        if (uriStr == null) {
            return false;
        }
        File keys = Launcher.keysFile(ctx, "prod.keys");
        // File.length() returns 0 for a missing file, so a missing prod.keys and an empty one both
        // refuse the launch.
        if (keys.length() <= 0) {
            return false;
        }
        String upUri;
        try {
            // detachFd() hands the descriptor itself to the game process.
            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(Uri.parse(uriStr), "r");
            if (pfd == null) {
                return false;
            }
            // The ParcelFileDescriptor is deliberately not closed. After detachFd() the raw
            // descriptor stays open and the native side finds it by this number.
            Os.setenv("NX_GAME_FD", String.valueOf(pfd.detachFd()), true);
            Os.setenv("NX_GAME_NAME", prefs.getString("name", ""), true);
            // Expose every user setting to the game via its env key
            // (e.g. show_fps -> NX_SHOW_FPS), overwriting any
            // stale inherited value.
            for (SettingsActivity.Option o : SettingsActivity.OPTIONS) {
                Os.setenv(o.envKey, prefs.getString(o.prefKey, o.def), true);
            }
            Os.setenv("NX_KEYS", keys.getPath(), true);
            File titlekeys = Launcher.keysFile(ctx, "title.keys");
            // title.keys is optional. NX_TITLE_KEYS is only exported when the file exists.
            if (titlekeys.exists()) {
                Os.setenv("NX_TITLE_KEYS", titlekeys.getPath(), true);
            }

            // The game process may be reused, so no update from an earlier launch stays set.
            Os.unsetenv("NX_UPDATE_FD");
            Os.unsetenv("NX_UPDATE_NAME");
            // A missing flag counts as enabled, so a chosen update is used by default.
            if (!prefs.getBoolean("update_enabled", true)) {
                return true;
            }
            upUri = prefs.getString("update_uri", null);
            if (upUri == null) {
                return true;
            }
        } catch (Exception e) {
            // Any failure up to this point refuses the launch.
            return false;
        }
        // An unreadable update is skipped; the base game still launches.
        try {
            ParcelFileDescriptor upfd = ctx.getContentResolver().openFileDescriptor(Uri.parse(upUri), "r");
            if (upfd == null) {
                // Throwing sends a null descriptor to the same silent skip as any other open
                // failure.
                throw new Exception("update unreadable");
            }
            Os.setenv("NX_UPDATE_FD", String.valueOf(upfd.detachFd()), true);
            Os.setenv("NX_UPDATE_NAME", prefs.getString("update_name", ""), true);
        } catch (Exception e) {
        }
        return true;
    }
}
