// Stand-in for ParcelFileDescriptor.detachFd, which Robolectric cannot run: it returns the
// descriptor's own number and leaves the descriptor open, as Android does.
package io.github.quaneren.stubs;

import android.os.ParcelFileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFd extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
