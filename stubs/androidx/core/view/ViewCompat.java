// Stand-in for androidx.core's ViewCompat (an AAR here), outside code: the framework's View does
// the work.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsetsController;

public class ViewCompat {
    /** null while the view is not attached to a window. */
    public static WindowInsetsControllerCompat getWindowInsetsController(View view) {
        WindowInsetsController controller = view.getWindowInsetsController();
        return controller != null ? new WindowInsetsControllerCompat(controller) : null;
    }
}
