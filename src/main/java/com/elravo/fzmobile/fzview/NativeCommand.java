/*
 * These are the page's JavaScript function names; WebBridge.buildCall turns one plus its data into
 * a script such as ";FZ.Native.back();".
 */
package com.elravo.fzmobile.fzview;

/**
 * The page's functions that the game calls (WebBridge.buildCall).
 */
public final class NativeCommand {
    public static final String NATIVE_SHOW_FUNZAY = "FZ.Native.showFunzay";
    public static final String NATIVE_CALL = "FZ.Native.call";
    public static final String NATIVE_SAVE_PAYMENT = "FZ.Native.savePayment";
    public static final String NATIVE_SET_IS_CHEATER = "FZ.Native.setIsCheater";
    public static final String NATIVE_SET_PLAYER_LEVEL = "FZ.Native.setPlayerLevel";
    public static final String NATIVE_UPDATE_PUSH_TOKEN = "FZ.Native.updatePushToken";
    public static final String NATIVE_SET_PUSHES_ALLOWED = "FZ.Native.setPushesAllowed";
    /**
     * WebBridge keeps the last script made with this name and runs it again each time the page
     * says it is ready.
     */
    public static final String NATIVE_LOGIN_RESULT = "FZ.Native.loginResult";
    public static final String NATIVE_APP_STATE = "FZ.Native.appState";
    public static final String NATIVE_BACK = "FZ.Native.back";

    private NativeCommand() {
    }
}
