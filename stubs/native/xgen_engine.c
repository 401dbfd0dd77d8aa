/*
 * Stand-in for the game's C++ engine (not in this repository). It implements every native
 * method that the Java shell declares, prints one line per call with the method's name and its
 * arguments to standard output (and to $XGEN_ENGINE_LOG where set), and returns false or 0
 * where a value is asked.
 * Built by the Maven build with gcc into target/native/libxgen.so.
 */
#include <jni.h>
#include <stdio.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

/* Each line also goes to the file named by XGEN_ENGINE_LOG, where that is set (tests read it). */
static FILE *log_file;
static int log_checked;
/* One call's line is written whole even when threads call at once. */
static pthread_mutex_t line_lock = PTHREAD_MUTEX_INITIALIZER;

static void emit(const char *format, ...) {
    va_list args;
    va_start(args, format);
    vfprintf(stdout, format, args);
    va_end(args);
    if (log_file != NULL) {
        va_start(args, format);
        vfprintf(log_file, format, args);
        va_end(args);
    }
}

static void put_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        emit("null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    emit("%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void put_string_array(JNIEnv *env, jobjectArray a) {
    if (a == NULL) {
        emit("null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    emit("[");
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        if (i > 0) emit(", ");
        put_string(env, s);
        (*env)->DeleteLocalRef(env, s);
    }
    emit("]");
}

static void put_object(JNIEnv *env, jobject o) {
    emit("%s", o == NULL ? "null" : "object");
}

static void begin(const char *name) {
    pthread_mutex_lock(&line_lock);
    if (!log_checked) {
        const char *path = getenv("XGEN_ENGINE_LOG");
        if (path != NULL && path[0] != 0) log_file = fopen(path, "a");
        log_checked = 1;
    }
    emit("[engine] %s(", name);
}

static void end(void) {
    emit(")\n");
    fflush(stdout);
    if (log_file != NULL) fflush(log_file);
    pthread_mutex_unlock(&line_lock);
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidFirebasePushNotificationManager_onTokenCallback(JNIEnv *env, jclass cls, jstring a0) {
    begin("AndroidFirebasePushNotificationManager.onTokenCallback");
    put_string(env, a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidFunzayManager_onUserReward(JNIEnv *env, jclass cls, jstring a0, jint a1) {
    begin("AndroidFunzayManager.onUserReward");
    put_string(env, a0);
    emit(", ");
    emit("%d", (int) a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidFunzayManager_onGiCShow(JNIEnv *env, jclass cls, jboolean a0) {
    begin("AndroidFunzayManager.onGiCShow");
    emit("%s", a0 ? "true" : "false");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidInput_onInputValue(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("AndroidInput.onInputValue");
    emit("%d", (int) a0);
    emit(", ");
    put_string(env, a1);
    end();
}

JNIEXPORT jboolean JNICALL Java_com_garsanex_android_xgen_AndroidInput_checkInputFilter(JNIEnv *env, jclass cls, jchar a0) {
    begin("AndroidInput.checkInputFilter");
    emit("%u", (unsigned) a0);
    end();
    return 0;
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidPushNotificationManager_onTokenCallback(JNIEnv *env, jclass cls, jstring a0) {
    begin("AndroidPushNotificationManager.onTokenCallback");
    put_string(env, a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidSystemService_onRequestPermissionsResultCallback(JNIEnv *env, jclass cls, jint a0, jboolean a1) {
    begin("AndroidSystemService.onRequestPermissionsResultCallback");
    emit("%d", (int) a0);
    emit(", ");
    emit("%s", a1 ? "true" : "false");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidSystemService_onOpenAppSettingsCallback(JNIEnv *env, jclass cls) {
    begin("AndroidSystemService.onOpenAppSettingsCallback");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidSystemService_onMessageCallBack(JNIEnv *env, jclass cls, jboolean a0, jlong a1) {
    begin("AndroidSystemService.onMessageCallBack");
    emit("%s", a0 ? "true" : "false");
    emit(", ");
    emit("%lld", (long long) a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidSystemService_onVideoCompleted(JNIEnv *env, jclass cls, jlong a0) {
    begin("AndroidSystemService.onVideoCompleted");
    emit("%lld", (long long) a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_onProcessDeepLink(JNIEnv *env, jclass cls, jstring a0) {
    begin("AndroidVideoAdvertisementManager.onProcessDeepLink");
    put_string(env, a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_onGiAdsSettingsLoaded(JNIEnv *env, jclass cls, jint a0) {
    begin("AndroidVideoAdvertisementManager.onGiAdsSettingsLoaded");
    emit("%d", (int) a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runRequestCallback(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("AndroidVideoAdvertisementManager.runRequestCallback");
    emit("%d", (int) a0);
    emit(", ");
    put_string(env, a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runStartCallback(JNIEnv *env, jclass cls) {
    begin("AndroidVideoAdvertisementManager.runStartCallback");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runShowCallback(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("AndroidVideoAdvertisementManager.runShowCallback");
    emit("%d", (int) a0);
    emit(", ");
    put_string(env, a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runInterstitialRequestCallback(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("AndroidVideoAdvertisementManager.runInterstitialRequestCallback");
    emit("%d", (int) a0);
    emit(", ");
    put_string(env, a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runInterstitialStartCallback(JNIEnv *env, jclass cls) {
    begin("AndroidVideoAdvertisementManager.runInterstitialStartCallback");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runInterstitialShowCallback(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("AndroidVideoAdvertisementManager.runInterstitialShowCallback");
    emit("%d", (int) a0);
    emit(", ");
    put_string(env, a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_HelpshiftManager_onGotNotificationCount(JNIEnv *env, jclass cls, jint a0) {
    begin("HelpshiftManager.onGotNotificationCount");
    emit("%d", (int) a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_HelpshiftManager_onGotCampaignNotificationCount(JNIEnv *env, jclass cls, jint a0) {
    begin("HelpshiftManager.onGotCampaignNotificationCount");
    emit("%d", (int) a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onKey(JNIEnv *env, jclass cls, jint a0, jint a1) {
    begin("XGenEngineStarter.onKey");
    emit("%d", (int) a0);
    emit(", ");
    emit("%d", (int) a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onInputValue(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("XGenEngineStarter.onInputValue");
    emit("%d", (int) a0);
    emit(", ");
    put_string(env, a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onSystemEvent(JNIEnv *env, jclass cls, jstring a0) {
    begin("XGenEngineStarter.onSystemEvent");
    put_string(env, a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onWindowIntentChanged(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2, jint a3, jint a4) {
    begin("XGenEngineStarter.onWindowIntentChanged");
    emit("%d", (int) a0);
    emit(", ");
    emit("%d", (int) a1);
    emit(", ");
    emit("%d", (int) a2);
    emit(", ");
    emit("%d", (int) a3);
    emit(", ");
    emit("%d", (int) a4);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onTouch(JNIEnv *env, jclass cls, jint a0, jint a1, jfloat a2, jfloat a3) {
    begin("XGenEngineStarter.onTouch");
    emit("%d", (int) a0);
    emit(", ");
    emit("%d", (int) a1);
    emit(", ");
    emit("%g", (double) a2);
    emit(", ");
    emit("%g", (double) a3);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onstart(JNIEnv *env, jclass cls) {
    begin("XGenEngineStarter.onstart");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onstop(JNIEnv *env, jclass cls) {
    begin("XGenEngineStarter.onstop");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onrestart(JNIEnv *env, jclass cls) {
    begin("XGenEngineStarter.onrestart");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_resume(JNIEnv *env, jclass cls) {
    begin("XGenEngineStarter.resume");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_pause(JNIEnv *env, jclass cls) {
    begin("XGenEngineStarter.pause");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_ondestroy(JNIEnv *env, jclass cls) {
    begin("XGenEngineStarter.ondestroy");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_setContentScaleFactor(JNIEnv *env, jclass cls, jfloat a0, jint a1, jint a2) {
    begin("XGenEngineStarter.setContentScaleFactor");
    emit("%g", (double) a0);
    emit(", ");
    emit("%d", (int) a1);
    emit(", ");
    emit("%d", (int) a2);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_setMasterSoundGain(JNIEnv *env, jclass cls, jfloat a0) {
    begin("XGenEngineStarter.setMasterSoundGain");
    emit("%g", (double) a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onMouse(JNIEnv *env, jclass cls, jint a0, jint a1, jfloat a2, jfloat a3, jfloat a4, jfloat a5) {
    begin("XGenEngineStarter.onMouse");
    emit("%d", (int) a0);
    emit(", ");
    emit("%d", (int) a1);
    emit(", ");
    emit("%g", (double) a2);
    emit(", ");
    emit("%g", (double) a3);
    emit(", ");
    emit("%g", (double) a4);
    emit(", ");
    emit("%g", (double) a5);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onLowMemory(JNIEnv *env, jclass cls) {
    begin("XGenEngineStarter.onLowMemory");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_quit(JNIEnv *env, jclass cls) {
    begin("XGenEngineStarter.quit");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_saveVulkanDeviceName(JNIEnv *env, jclass cls, jstring a0) {
    begin("XGenEngineStarter.saveVulkanDeviceName");
    put_string(env, a0);
    end();
}

JNIEXPORT jboolean JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_isVulkanSupported(JNIEnv *env, jclass cls) {
    begin("XGenEngineStarter.isVulkanSupported");
    end();
    return 0;
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_drainEngineLooper(JNIEnv *env, jclass cls) {
    begin("XGenEngineStarter.drainEngineLooper");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenVulkanSurfaceDrawThread_initVulkan(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2) {
    begin("XGenVulkanSurfaceDrawThread.initVulkan");
    put_object(env, a0);
    emit(", ");
    emit("%d", (int) a1);
    emit(", ");
    emit("%d", (int) a2);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenVulkanSurfaceDrawThread_initVulkanXGenMain(JNIEnv *env, jobject self, jobjectArray a0, jobject a1, jint a2, jint a3) {
    begin("XGenVulkanSurfaceDrawThread.initVulkanXGenMain");
    put_string_array(env, a0);
    emit(", ");
    put_object(env, a1);
    emit(", ");
    emit("%d", (int) a2);
    emit(", ");
    emit("%d", (int) a3);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenVulkanSurfaceDrawThread_deleteSurfaceVulkan(JNIEnv *env, jobject self) {
    begin("XGenVulkanSurfaceDrawThread.deleteSurfaceVulkan");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenVulkanSurfaceDrawThread_completeWorkVulkan(JNIEnv *env, jobject self) {
    begin("XGenVulkanSurfaceDrawThread.completeWorkVulkan");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenVulkanSurfaceDrawThread_destroyVulkan(JNIEnv *env, jobject self) {
    begin("XGenVulkanSurfaceDrawThread.destroyVulkan");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenVulkanSurfaceDrawThread_rebuildVulkan(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2) {
    begin("XGenVulkanSurfaceDrawThread.rebuildVulkan");
    put_object(env, a0);
    emit(", ");
    emit("%d", (int) a1);
    emit(", ");
    emit("%d", (int) a2);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenVulkanSurfaceDrawThread_reshapeVulkan(JNIEnv *env, jobject self, jint a0, jint a1) {
    begin("XGenVulkanSurfaceDrawThread.reshapeVulkan");
    emit("%d", (int) a0);
    emit(", ");
    emit("%d", (int) a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenVulkanSurfaceDrawThread_displayVulkan(JNIEnv *env, jobject self) {
    begin("XGenVulkanSurfaceDrawThread.displayVulkan");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenVulkanSurfaceDrawThread_releaseNativeVulkanWindow(JNIEnv *env, jobject self) {
    begin("XGenVulkanSurfaceDrawThread.releaseNativeVulkanWindow");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_gplay_AndroidFirebasePushNotificationManager_onTokenCallback(JNIEnv *env, jclass cls, jstring a0) {
    begin("gplay.AndroidFirebasePushNotificationManager.onTokenCallback");
    put_string(env, a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_gplay_GooglePurchaseManager_onSkuInformationRecieved(JNIEnv *env, jclass cls, jobjectArray a0, jint a1) {
    begin("gplay.GooglePurchaseManager.onSkuInformationRecieved");
    put_string_array(env, a0);
    emit(", ");
    emit("%d", (int) a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_gplay_GooglePurchaseManager_onPurchaseFinished(JNIEnv *env, jclass cls, jint a0, jstring a1, jboolean a2) {
    begin("gplay.GooglePurchaseManager.onPurchaseFinished");
    emit("%d", (int) a0);
    emit(", ");
    put_string(env, a1);
    emit(", ");
    emit("%s", a2 ? "true" : "false");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenGLRenderer_initGLXGenMain(JNIEnv *env, jclass cls, jobjectArray a0) {
    begin("XGenGLRenderer.initGLXGenMain");
    put_string_array(env, a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenGLRenderer_initGL(JNIEnv *env, jclass cls) {
    begin("XGenGLRenderer.initGL");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenGLRenderer_reshapeGL(JNIEnv *env, jclass cls, jint a0, jint a1) {
    begin("XGenGLRenderer.reshapeGL");
    emit("%d", (int) a0);
    emit(", ");
    emit("%d", (int) a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenGLRenderer_displayGL(JNIEnv *env, jclass cls) {
    begin("XGenGLRenderer.displayGL");
    end();
}
