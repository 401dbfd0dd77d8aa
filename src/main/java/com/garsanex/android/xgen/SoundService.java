package com.garsanex.android.xgen;

import android.app.Activity;

import org.fmod.FMOD;

/**
 * Thin wrapper around the FMOD native core: loads the library and
 * forwards the lifecycle hooks (onCreate / onDestroy).
 */
public class SoundService {
    static {
        // Loaded once at class initialization, so the library exists before FMOD.init runs.
        System.loadLibrary("fmod");
    }

    public static void onCreate(Activity activity) {
        FMOD.init(activity);
    }

    public static void onDestroy(Activity activity) {
        FMOD.close();
    }
}
