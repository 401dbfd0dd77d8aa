package com.elravo.fzmobile.fzview;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.SdkError;
import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.service.GameValuesProvider;
import com.elravo.fzmobile.storage.AppPrefs;
import com.elravo.fzmobile.webview.ManagedWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge between the FunZay page and the game. The page calls the @JavascriptInterface
 * methods of the object FzView.JAVASCRIPT_OBJECT_NAME (on its own thread; they go on on the main
 * thread); the game's calls reach the page as scripts made by buildCall. Scripts wait until the
 * page says FZCLIENT_READY_MESSAGE; those sent with a confirmation marker are sent again at each
 * ready until the page confirms the marker.
 */
public final class WebBridge implements FzView.LifecycleListener {
    private final FzView fzView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> queue = new ArrayList<>();
    private final List<String[]> unconfirmed = new ArrayList<>();
    private volatile boolean ready;
    private String loginScript;

    WebBridge(FzView fzView) {
        this.fzView = fzView;
        fzView.getViewStateObservable().add(this);
    }

    /**
     * On the main thread; the page gets the latest result when it is ready.
     */
    void onLoginResult(boolean success, Exception error, JSONObject userInformation) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", success).put("user", userInformation);
            if (error != null) {
                result.put("code", error instanceof SdkError ? ((SdkError) error).getCode() : Constants.ERROR_CODE_IO)
                        .put("message", error.getMessage());
            }
        } catch (JSONException e) {
            // values are plain
        }
        loginScript = buildCall(NativeCommand.NATIVE_LOGIN_RESULT, result);
        if (ready) {
            run(loginScript);
        }
    }

    /**
     * Forgets the page: the next one starts unready and without the last login result.
     */
    void reset() {
        ready = false;
        loginScript = null;
    }

    void configure() {
        // links of the page open in the same view
        fzView.getWebView().setWebViewClient(new WebViewClient());
    }

    void load() {
        GameValuesProvider values = fzView.getGameValuesProvider();
        fzView.getWebView().loadUrl(fzView.getHost().toString().replaceAll("/+$", "")
                + Constants.INIT_INDEX_URL + "?consumer_key=" + encode(values.getConsumerKey())
                + "&version=" + encode(values.getGameVersion()));
    }

    boolean isReady() {
        return ready;
    }

    void sendCommand(String script) {
        evaluateJs(script);
    }

    /**
     * For example ";FZ.Native.setPlayerLevel({"level":3});".
     */
    String buildCall(String function, Object data) {
        return ";" + function + "(" + (data != null ? data : "") + ");";
    }

    /**
     * Runs the script in the page now if it is ready, else when it is; from any thread.
     */
    void evaluateJs(final String script) {
        mainHandler.post(() -> {
            if (ready) {
                run(script);
            } else {
                queue.add(script);
            }
        });
    }

    void evaluateWithConfirmation(final String script, final String marker) {
        mainHandler.post(() -> {
            unconfirmed.add(new String[]{marker, script});
            if (ready) {
                run(script);
            }
        });
    }

    void setPushesAllowed(boolean state) {
        evaluateJs(buildCall(NativeCommand.NATIVE_SET_PUSHES_ALLOWED, "{\"state\":" + state + "}"));
    }

    @Override
    public boolean handlesBackPress() {
        if (!isVisible()) {
            return false;
        }
        run(buildCall(NativeCommand.NATIVE_BACK, null));
        return true;
    }

    @Override
    public void onResumed() {
        if (ready) {
            run(buildCall(NativeCommand.NATIVE_APP_STATE, "{\"active\":true}"));
        }
    }

    @Override
    public void onPaused() {
        if (ready) {
            run(buildCall(NativeCommand.NATIVE_APP_STATE, "{\"active\":false}"));
        }
    }

    /**
     * FZCLIENT_LOADED_MESSAGE: a page (re)loads, so scripts wait for its ready message.
     */
    @JavascriptInterface
    public void postMessage(final String message) {
        mainHandler.post(() -> {
            if (FzView.FZCLIENT_LOADED_MESSAGE.equals(message)) {
                ready = false;
            } else if (FzView.FZCLIENT_READY_MESSAGE.equals(message) && !ready) {
                ready = true;
                if (loginScript != null) {
                    run(loginScript);
                }
                for (String[] pending : unconfirmed) {
                    run(pending[1]);
                }
                for (String script : queue) {
                    run(script);
                }
                queue.clear();
                if (fzView.getStartLocation() != null) {
                    fzView.showFunzay(fzView.getStartLocation());
                }
            }
        });
    }

    @JavascriptInterface
    public void show() {
        mainHandler.post(() -> {
            if (!isVisible()) {
                fzView.getWebView().setVisibility(View.VISIBLE);
                fzView.getObservable().notifyShow();
            }
        });
    }

    /**
     * The page is closed: a later reload does not open the last asked page again.
     */
    @JavascriptInterface
    public void hide() {
        mainHandler.post(() -> {
            fzView.clearStartLocation();
            if (isVisible()) {
                fzView.getWebView().setVisibility(View.INVISIBLE);
                fzView.getObservable().notifyHide();
            }
        });
    }

    @JavascriptInterface
    public void userReward(final String currency, final int amount) {
        mainHandler.post(() -> fzView.getObservable().notifyUserReward(currency, amount));
    }

    /**
     * A game method called by the page with a JSON array of arguments; the answer goes to the
     * page's function callbackName.
     */
    @JavascriptInterface
    public void gameCall(final String method, final String arguments, final String callbackName) {
        mainHandler.post(() -> {
            JSONArray args;
            try {
                args = new JSONArray(arguments != null ? arguments : "[]");
            } catch (JSONException e) {
                args = new JSONArray();
            }
            fzView.getObservable().notifyGameCall(method, args,
                    result -> evaluateJs(buildCall(callbackName, result)));
        });
    }

    /**
     * The result of FzController.GICCall with its token.
     */
    @JavascriptInterface
    public void callResult(final String token, final String data) {
        mainHandler.post(() -> fzView.getController().notifyObservers(token, data));
    }

    @JavascriptInterface
    public void notification(final String text, final String callbackName) {
        mainHandler.post(() -> fzView.setNotification(new FzNotification(fzView, text, callbackName)));
    }

    /**
     * The page asks for a Facebook token; the game answers through the connector with the token,
     * or the error, to the page's function callbackName.
     */
    @JavascriptInterface
    public void requestFacebookToken(final String appId, final String permissions, final String callbackName) {
        mainHandler.post(() -> {
            List<String> list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(permissions != null ? permissions : "[]");
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                // no permissions asked
            }
            FacebookConnector connector = (token, error) -> {
                try {
                    evaluateJs(buildCall(callbackName, new JSONObject().put("token", token)
                            .put("error", error != null ? String.valueOf(error.getMessage()) : null)));
                } catch (JSONException e) {
                    // values are plain
                }
            };
            fzView.getObservable().notifyFacebookTokenRequested(appId, list, connector);
        });
    }

    /**
     * The page has done what a script sent with this marker asked (evaluateWithConfirmation).
     */
    @JavascriptInterface
    public void confirm(final String marker) {
        mainHandler.post(() -> {
            for (int i = 0; i < unconfirmed.size(); i++) {
                if (unconfirmed.get(i)[0].equals(marker)) {
                    unconfirmed.remove(i);
                    break;
                }
            }
        });
    }

    @JavascriptInterface
    public void retryLogin() {
        mainHandler.post(fzView::retryLogin);
    }

    /**
     * What the game stored for the page (FzController's keys); FzController.BUNDLE_INFO_KEY is
     * the app's package.
     */
    @JavascriptInterface
    public String getValue(String key) {
        if (FzController.BUNDLE_INFO_KEY.equals(key)) {
            return fzView.getContext().getPackageName();
        }
        return AppPrefs.getString(fzView.getContext(), key, null);
    }

    private boolean isVisible() {
        ManagedWebView webView = fzView.getWebView();
        return webView != null && webView.getVisibility() == View.VISIBLE;
    }

    private void run(String script) {
        ManagedWebView webView = fzView.getWebView();
        if (webView != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
