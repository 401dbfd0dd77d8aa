// Stand-in for androidx.core's ContextCompat (an AAR here), outside code: the framework's
// Context does the work.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
