// Stand-in for androidx.core's WindowInsetsCompat (an AAR here), outside code: the framework's
// WindowInsets types do the work.
package androidx.core.view;

import android.view.WindowInsets;

public class WindowInsetsCompat {
    public static final class Type {
        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }
    }
}
