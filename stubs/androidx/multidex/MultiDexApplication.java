// Stand-in for androidx.multidex's MultiDexApplication (an AAR here), outside code: the platform
// loads every dex file itself, so the framework's Application does the work.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
