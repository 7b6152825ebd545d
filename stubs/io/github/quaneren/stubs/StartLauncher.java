// The app's start in its host, Robolectric: starts the Launcher as Android would and prints
// what its screen shows. Run with: mvn -B test -Dtest=StartLauncher
package io.github.quaneren.stubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import io.github.quaneren.Launcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        print(launcher.getWindow().getDecorView());
    }

    static void print(View v) {
        if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
