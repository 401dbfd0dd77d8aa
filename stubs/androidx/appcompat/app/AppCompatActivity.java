// Stand-in for appcompat's AppCompatActivity (an AAR here), outside code: the framework's
// Activity does the work.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
