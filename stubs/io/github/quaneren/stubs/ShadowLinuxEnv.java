// Stand-in for the process environment behind android.system.Os.setenv, unsetenv and getenv,
// which do nothing under Robolectric: the environment is kept in a map for the life of the process.
package io.github.quaneren.stubs;

import java.util.HashMap;
import java.util.Map;
import libcore.io.Linux;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(value = Linux.class, isInAndroidSdk = false)
public class ShadowLinuxEnv extends ShadowLinux {
    public static final Map<String, String> ENV = new HashMap<>(System.getenv());

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !ENV.containsKey(name)) ENV.put(name, value);
    }

    @Implementation
    protected void unsetenv(String name) {
        ENV.remove(name);
    }

    @Implementation
    protected String getenv(String name) {
        return ENV.get(name);
    }
}
