/*
 * Stand-in for FMOD's native library (libfmod), which is outside code and not here.
 * SoundService loads it with System.loadLibrary("fmod"); it only says that it was loaded.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    puts("[fmod] loaded");
    fflush(stdout);
    return JNI_VERSION_1_6;
}
