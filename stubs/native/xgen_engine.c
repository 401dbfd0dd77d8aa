/*
 * Stand-in for the game's C++ engine (not in this repository). It implements every native
 * method that the Java shell declares, prints one line per call with the method's name and its
 * arguments to standard output, and returns false or 0 where a value is asked.
 * Built by the Maven build with gcc into target/native/libxgen.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void put_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        fputs("null", stdout);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    fputs(chars, stdout);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void put_string_array(JNIEnv *env, jobjectArray a) {
    if (a == NULL) {
        fputs("null", stdout);
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    fputc('[', stdout);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        if (i > 0) fputs(", ", stdout);
        put_string(env, s);
        (*env)->DeleteLocalRef(env, s);
    }
    fputc(']', stdout);
}

static void put_object(JNIEnv *env, jobject o) {
    fputs(o == NULL ? "null" : "object", stdout);
}

static void begin(const char *name) {
    printf("[engine] %s(", name);
}

static void end(void) {
    fputs(")\n", stdout);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidFirebasePushNotificationManager_onTokenCallback(JNIEnv *env, jclass cls, jstring a0) {
    begin("AndroidFirebasePushNotificationManager.onTokenCallback");
    put_string(env, a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidFunzayManager_onUserReward(JNIEnv *env, jclass cls, jstring a0, jint a1) {
    begin("AndroidFunzayManager.onUserReward");
    put_string(env, a0);
    fputs(", ", stdout);
    printf("%d", (int) a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidFunzayManager_onGiCShow(JNIEnv *env, jclass cls, jboolean a0) {
    begin("AndroidFunzayManager.onGiCShow");
    printf("%s", a0 ? "true" : "false");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidInput_onInputValue(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("AndroidInput.onInputValue");
    printf("%d", (int) a0);
    fputs(", ", stdout);
    put_string(env, a1);
    end();
}

JNIEXPORT jboolean JNICALL Java_com_garsanex_android_xgen_AndroidInput_checkInputFilter(JNIEnv *env, jclass cls, jchar a0) {
    begin("AndroidInput.checkInputFilter");
    printf("%u", (unsigned) a0);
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
    printf("%d", (int) a0);
    fputs(", ", stdout);
    printf("%s", a1 ? "true" : "false");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidSystemService_onOpenAppSettingsCallback(JNIEnv *env, jclass cls) {
    begin("AndroidSystemService.onOpenAppSettingsCallback");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidSystemService_onMessageCallBack(JNIEnv *env, jclass cls, jboolean a0, jlong a1) {
    begin("AndroidSystemService.onMessageCallBack");
    printf("%s", a0 ? "true" : "false");
    fputs(", ", stdout);
    printf("%lld", (long long) a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidSystemService_onVideoCompleted(JNIEnv *env, jclass cls, jlong a0) {
    begin("AndroidSystemService.onVideoCompleted");
    printf("%lld", (long long) a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_onProcessDeepLink(JNIEnv *env, jclass cls, jstring a0) {
    begin("AndroidVideoAdvertisementManager.onProcessDeepLink");
    put_string(env, a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_onGiAdsSettingsLoaded(JNIEnv *env, jclass cls, jint a0) {
    begin("AndroidVideoAdvertisementManager.onGiAdsSettingsLoaded");
    printf("%d", (int) a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runRequestCallback(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("AndroidVideoAdvertisementManager.runRequestCallback");
    printf("%d", (int) a0);
    fputs(", ", stdout);
    put_string(env, a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runStartCallback(JNIEnv *env, jclass cls) {
    begin("AndroidVideoAdvertisementManager.runStartCallback");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runShowCallback(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("AndroidVideoAdvertisementManager.runShowCallback");
    printf("%d", (int) a0);
    fputs(", ", stdout);
    put_string(env, a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runInterstitialRequestCallback(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("AndroidVideoAdvertisementManager.runInterstitialRequestCallback");
    printf("%d", (int) a0);
    fputs(", ", stdout);
    put_string(env, a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runInterstitialStartCallback(JNIEnv *env, jclass cls) {
    begin("AndroidVideoAdvertisementManager.runInterstitialStartCallback");
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_AndroidVideoAdvertisementManager_runInterstitialShowCallback(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("AndroidVideoAdvertisementManager.runInterstitialShowCallback");
    printf("%d", (int) a0);
    fputs(", ", stdout);
    put_string(env, a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_HelpshiftManager_onGotNotificationCount(JNIEnv *env, jclass cls, jint a0) {
    begin("HelpshiftManager.onGotNotificationCount");
    printf("%d", (int) a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_HelpshiftManager_onGotCampaignNotificationCount(JNIEnv *env, jclass cls, jint a0) {
    begin("HelpshiftManager.onGotCampaignNotificationCount");
    printf("%d", (int) a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onKey(JNIEnv *env, jclass cls, jint a0, jint a1) {
    begin("XGenEngineStarter.onKey");
    printf("%d", (int) a0);
    fputs(", ", stdout);
    printf("%d", (int) a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onInputValue(JNIEnv *env, jclass cls, jint a0, jstring a1) {
    begin("XGenEngineStarter.onInputValue");
    printf("%d", (int) a0);
    fputs(", ", stdout);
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
    printf("%d", (int) a0);
    fputs(", ", stdout);
    printf("%d", (int) a1);
    fputs(", ", stdout);
    printf("%d", (int) a2);
    fputs(", ", stdout);
    printf("%d", (int) a3);
    fputs(", ", stdout);
    printf("%d", (int) a4);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onTouch(JNIEnv *env, jclass cls, jint a0, jint a1, jfloat a2, jfloat a3) {
    begin("XGenEngineStarter.onTouch");
    printf("%d", (int) a0);
    fputs(", ", stdout);
    printf("%d", (int) a1);
    fputs(", ", stdout);
    printf("%g", (double) a2);
    fputs(", ", stdout);
    printf("%g", (double) a3);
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
    printf("%g", (double) a0);
    fputs(", ", stdout);
    printf("%d", (int) a1);
    fputs(", ", stdout);
    printf("%d", (int) a2);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_setMasterSoundGain(JNIEnv *env, jclass cls, jfloat a0) {
    begin("XGenEngineStarter.setMasterSoundGain");
    printf("%g", (double) a0);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenEngineStarter_onMouse(JNIEnv *env, jclass cls, jint a0, jint a1, jfloat a2, jfloat a3, jfloat a4, jfloat a5) {
    begin("XGenEngineStarter.onMouse");
    printf("%d", (int) a0);
    fputs(", ", stdout);
    printf("%d", (int) a1);
    fputs(", ", stdout);
    printf("%g", (double) a2);
    fputs(", ", stdout);
    printf("%g", (double) a3);
    fputs(", ", stdout);
    printf("%g", (double) a4);
    fputs(", ", stdout);
    printf("%g", (double) a5);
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
    fputs(", ", stdout);
    printf("%d", (int) a1);
    fputs(", ", stdout);
    printf("%d", (int) a2);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenVulkanSurfaceDrawThread_initVulkanXGenMain(JNIEnv *env, jobject self, jobjectArray a0, jobject a1, jint a2, jint a3) {
    begin("XGenVulkanSurfaceDrawThread.initVulkanXGenMain");
    put_string_array(env, a0);
    fputs(", ", stdout);
    put_object(env, a1);
    fputs(", ", stdout);
    printf("%d", (int) a2);
    fputs(", ", stdout);
    printf("%d", (int) a3);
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
    fputs(", ", stdout);
    printf("%d", (int) a1);
    fputs(", ", stdout);
    printf("%d", (int) a2);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenVulkanSurfaceDrawThread_reshapeVulkan(JNIEnv *env, jobject self, jint a0, jint a1) {
    begin("XGenVulkanSurfaceDrawThread.reshapeVulkan");
    printf("%d", (int) a0);
    fputs(", ", stdout);
    printf("%d", (int) a1);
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
    fputs(", ", stdout);
    printf("%d", (int) a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_gplay_GooglePurchaseManager_onPurchaseFinished(JNIEnv *env, jclass cls, jint a0, jstring a1, jboolean a2) {
    begin("gplay.GooglePurchaseManager.onPurchaseFinished");
    printf("%d", (int) a0);
    fputs(", ", stdout);
    put_string(env, a1);
    fputs(", ", stdout);
    printf("%s", a2 ? "true" : "false");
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
    printf("%d", (int) a0);
    fputs(", ", stdout);
    printf("%d", (int) a1);
    end();
}

JNIEXPORT void JNICALL Java_com_garsanex_android_xgen_XGenGLRenderer_displayGL(JNIEnv *env, jclass cls) {
    begin("XGenGLRenderer.displayGL");
    end();
}
