// Stand-in for FMOD's Java glue (org.fmod.FMOD), outside code: it keeps the context that
// SoundService hands over while the sound core is up.
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static void close() {
        context = null;
    }
}
