/*
 * Locks the screen to landscape, then has GameEnv export the game environment before
 * super.onCreate() starts the native code. If that setup fails, it shows a toast and finishes. On
 * success it sends back presses to a confirmation menu: on API 33 and later through a registered
 * OnBackInvokedCallback, and on older versions through onBackPressed. The backMenu field tracks
 * the one open dialog. The dismiss listener and onDestroy both clear it.
 */
package io.github.quaneren;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public class GameActivity extends NativeActivity {
    /**
     * Holds the result of setupGameEnv, recorded before the native side starts.
     */
    private boolean envOk = true;
    /**
     * Kept so onDestroy can unregister the same instance it registered.
     */
    private OnBackInvokedCallback backCallback;
    /**
     * Non-null only while a menu dialog exists. showBackMenu checks it so a second dialog is never
     * stacked.
     */
    private AlertDialog backMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The game runs in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // The environment has to be in place before super.onCreate() starts the
        // native code. Refuse to launch if the game file or keys can't be opened.
        envOk = GameEnv.setupGameEnv(this);
        super.onCreate(savedInstanceState);

        if (!envOk) {
            Toast.makeText(this,
                    "The game could not be opened in the game process "
                    + "(game file/keys unreadable). Choose the game and prod.keys again in the Launcher.",
                    Toast.LENGTH_LONG).show();
            finish();
            // Returning here skips registering the callback, so backCallback stays null and
            // onDestroy's null check skips unregistering it.
            return;
        }

        // Modern back gesture → show the menu instead of leaving the game.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = new OnBackInvokedCallback() {
                @Override public void onBackInvoked() { showBackMenu(); }
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
        if (backMenu != null) {
            backMenu.dismiss();
            backMenu = null;
        }
        super.onDestroy();
    }

    /** Legacy back press → the menu. */
    @Override
    public void onBackPressed() { showBackMenu(); }

    void showBackMenu() {
        // Repeated back presses while the menu is open do nothing.
        if (backMenu != null && backMenu.isShowing()) return;  // already open
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Menu");
        dialog.setMessage("The game keeps running "
                + "(not paused).\n\nGoing back to the Launcher closes the game. "
                + "Save first — unsaved progress will be lost.");
        dialog.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) { d.dismiss(); }
        });
        dialog.setNegativeButton("Back to Launcher", new DialogInterface.OnClickListener() {
            // finish() ends this activity. onDestroy then dismisses the dialog if it is still
            // referenced.
            @Override public void onClick(DialogInterface d, int which) { finish(); }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Runs however the dialog closes, so the next back press builds a fresh menu.
            @Override public void onDismiss(DialogInterface d) { backMenu = null; }
        });
        backMenu = dialog.create();
        backMenu.show();
    }
}
