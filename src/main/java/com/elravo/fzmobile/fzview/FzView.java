/*
 * Android layout that hosts the SDK's web content and ties together its bridge, login, cookies,
 * notifications and lifecycle. initialize, run from both constructors, creates the controller, an
 * invisible ManagedWebView, the WebBridge and a connectivity monitor. init must then be given a
 * GameValuesProvider: it fixes the host, selects preference storage, loads the bridge and starts a
 * LoginService whose callback reports results to the bridge and, once ready, syncs with the host
 * and requests push registration. The host activity forwards onPause, onResume and
 * onActivityResult, and back presses are offered to registered LifecycleListeners.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.base.ObservableSource;
import com.elravo.fzmobile.exceptions.SdkError;
import com.elravo.fzmobile.storage.AppPrefs;
import com.elravo.fzmobile.cookies.PersistentCookieHandler;
import com.elravo.fzmobile.webview.ManagedWebView;
import com.elravo.fzmobile.facebook.FacebookSession;
import com.elravo.fzmobile.fzudid.UdidProvider;
import com.elravo.fzmobile.fzview.observer.FzObservable;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.gcm.PushConfirm;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.service.GameValuesAdapter;
import com.elravo.fzmobile.service.GameValuesProvider;
import com.elravo.fzmobile.service.HostConfig;
import com.elravo.fzmobile.service.LoginService;

import java.net.CookieHandler;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * FunZay view for Android
 */
public final class FzView extends FrameLayout
        implements ObservableSource<FzObserver> {
    public final static String JAVASCRIPT_OBJECT_NAME = "FzClient";
    public final static String FZCLIENT_READY_MESSAGE = "fzclient_ready";
    public final static String FZCLIENT_LOADED_MESSAGE = "fzclient_loaded";
    /**
     * Logger tag for FZ SDK
     */
    private static final Logger logger = Logger.getLogger("FUNZAY");
    /**
     * Created first in initialize and bound to this view for its lifetime.
     */
    private FzController controller;
    @Nullable
    private HostConfig hostConfig;
    @Nullable
    private GameValuesProvider gameValues;
    @Nullable
    private ManagedWebView webView;
    private WebBridge webController;
    private ConnectivityMonitor connectivity;
    private List<LifecycleListener> viewStateListeners = new ArrayList<>();
    private FacebookSession facebook = new FacebookSession();
    /**
     * Non-null while a login is running or has failed; cleared on success so onResume can start a
     * fresh login once the session cookie is gone.
     */
    private LoginService loginService = null;
    /**
     * Current bridge notification; changed only through setNotification.
     */
    private FzNotification notification = null;
    private FzObservable observable = new FzObservable();
    /**
     * Page requested by showFunzay, kept until clearStartLocation; null means no pending request.
     */
    private Constants.Location startLocation = null;
    @Nullable
    private ManagedWebView overlayWebView = null;
    private LoginService.LoginCallback loginCallback = new LoginService.LoginCallback() {
        @Override
        public void onSuccess(JSONObject userInformation) {
            getWebController().onLoginResult(true, null, userInformation);
            // Cleared only on success; after onFailure the service stays so retryLogin can reuse
            // it.
            loginService = null;
        }

        @Override
        public void onFailure(Exception e) {
            getWebController().onLoginResult(false, e, null);
        }

        @Override
        public void onReady() {
            // Calls UdidProvider.syncWithHost with the same host the login used, then requests
            // push registration for this view.
            UdidProvider.syncWithHost(getContext(), getHost());
            PushRegistrar.request(FzView.this);
        }
    };

    public FzView (Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public FzView (Context context) {
        super(context);
        initialize();
    }

    @Override
    public void addObserver(FzObserver observer) {
        observable.add(observer);
    }

    /**
     * Returns sdk controller instance
     */
    public FzController getController() {
        return controller;
    }

    public FacebookSession getFacebook() {
        return facebook;
    }

    /**
     * Returns GameValuesProvider object given to FZView at initialize
     */
    @Nullable
    public GameValuesProvider getGameValuesProvider() {
        return gameValues;
    }

    /**
     * Return base funzay url server
     */
    public URI getHost() {
        // gameValues is set only by init, so calling this earlier throws.
        if (gameValues == null) {
            throw new IllegalStateException("Call getHost before init");
        }
        // The override is used only when a HostConfig loaded with debugging on supplies a non-null
        // override; with debugging off the provider's host is returned even if an override is
        // configured.
        URI apiHostFromConfig = (hostConfig != null && hostConfig.isDebugEnabled())
                ? hostConfig.getHostOverride() : null;
        return apiHostFromConfig != null ? apiHostFromConfig : gameValues.getHost();
    }

    /**
     * Returns last notification, sent by bridge.
     * May be null if notification already ignored or not sent.
     */
    @Nullable
    public FzNotification getNotification() {
        return notification;
    }

    public FzObservable getObservable() {
        return observable;
    }

    /**
     * Initializes FZ SDK view
     *
     * @param provider must be not null and implemented {@link GameValuesProvider} interface
     * @return false if the web view could not be created
     */
    @SuppressLint("NewApi")
    public boolean init(GameValuesProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("GameValuesProvider must be not null");
        }
        // Calling init again cancels a login still in progress before the provider is replaced.
        if (loginService != null) {
            loginService.cancel();
        }
        loginService = null;
        gameValues = new GameValuesAdapter(provider);
        hostConfig = HostConfig.load(getContext());
        // Rejects a null or empty host before anything is loaded.
        if (getHost() == null || getHost().toString().length() == 0) {
            throw new IllegalArgumentException("Host is wrong URI");
        }
        // Any non-production host gets its own preference storage, named fzstorage_ plus the hex
        // of the host string's hashCode, keeping its data apart from production data.
        if (!Constants.HOST_URI_PRODUCTION.toString().equals(getHost().toString())) {
            AppPrefs.selectStorage(getContext(), "fzstorage_" + Integer.toHexString(getHost().toString().hashCode()));
        } else {
            AppPrefs.selectDefaultStorage(getContext());
        }
        boolean initialized;
        // webView is null when initialize could not create it; init then returns false and starts
        // no login.
        if (webView == null) {
            logger.log(Level.SEVERE, "Failed to init due to webview creation fail");
            initialized = false;
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // On API 19 and above, remote WebView debugging follows the HostConfig debug flag.
                WebView.setWebContentsDebuggingEnabled(hostConfig.isDebugEnabled());
            }
            // Loading is stopped and the bridge reset and configured before it is exposed to the
            // page as FzClient and before the page is loaded.
            webView.stopLoading();
            webController.reset();
            webController.configure();
            webView.addJavascriptInterface(webController, JAVASCRIPT_OBJECT_NAME);
            webController.load();
            // When offline the bridge is told the login failed with SdkError code 5, yet the login
            // below still starts.
            if (!connectivity.isConnected()) {
                getWebController().onLoginResult(false, new SdkError(5, "No internet connection"), null);
            }
            loginService = new LoginService(getContext(), getGameValuesProvider());
            loginService.login(getHost(), loginCallback);
            initialized = true;
        }
        return initialized;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        facebook.onActivityResult((Activity)getContext(), requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Listeners are asked newest-first, from the end of the list, and the first that handles
        // the press consumes it; if none does, false is returned without calling super. Other keys
        // go to FrameLayout.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewStateListeners.size() > 0) {
                for (int i = viewStateListeners.size() - 1; i >= 0; i--) {
                    if (viewStateListeners.get(i).handlesBackPress()) {
                        return true;
                    }
                }
            }
            handled = false;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Call this method in activities onPause() method.
     * It's notify Funzay JS about app state change
     */
    public void onPause() {
        // Skipped in edit mode, where initialize creates no connectivity monitor.
        if (!isInEditMode()) {
            connectivity.stop();
            for (LifecycleListener callback: viewStateListeners) {
                callback.onPaused();
            }
        }
    }

    /**
     * Call this method in activities onResume() method.
     * It's notify Funzay JS about app state change
     */
    public void onResume() {
        if (!isInEditMode()) {
            connectivity.start();
            // A login starts only after init has run, when the xld session cookie is missing and
            // no service is held; a service kept after a failure prevents this until it succeeds.
            if (gameValues != null && !hasSessionCookie() && loginService == null) {
                loginService = new LoginService(getContext(), gameValues);
                loginService.login(getHost(), loginCallback);
            }
            for (LifecycleListener callback: viewStateListeners) {
                callback.onResumed();
            }
        }
    }

    @Override
    public void removeObserver(FzObserver observer) {
        observable.remove(observer);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        // Dropping the reference lets createOverlayWebView build a new overlay later.
        if (view == overlayWebView) {
            overlayWebView = null;
        }
    }

    /**
     * Retry login on unsuccessful login
     */
    public void retryLogin() {
        // Does nothing when no service is held, e.g. before init or after a successful login;
        // offline state is reported with code 5 but the retry still runs.
        if (loginService != null) {
            if (!connectivity.isConnected()) {
                getWebController().onLoginResult(false, new SdkError(5, "No internet connection"), null);
            }
            loginService.retry();
        }
    }

    public void showFunzay() {
        showFunzay(null);
    }

    public void showFunzay(Constants.Location location) {
        // The location is stored even when the bridge is not ready yet; null becomes PAGE_EMPTY.
        startLocation = location != null ? location : Constants.Location.PAGE_EMPTY;
        if (webController.isReady()) {
            // MessageFormat's quoted braces give literal braces, so the payload is
            // {state:FZ.Constants.GIC_PAGES.X} with X the location's string form.
            webController.sendCommand(webController.buildCall(NativeCommand.NATIVE_SHOW_FUNZAY,
                    MessageFormat.format("'{'state:FZ.Constants.GIC_PAGES.{0}'}'", startLocation)));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Monitoring runs while the view is attached, and onPause and onResume also stop and start
        // it.
        if (!isInEditMode()) {
            connectivity.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            connectivity.stop();
        }
        super.onDetachedFromWindow();
    }

    Constants.Location getStartLocation() {
        return startLocation;
    }

    WebBridge getWebController() {
        return webController;
    }

    @Nullable
    ManagedWebView getWebView() {
        return webView;
    }

    void clearStartLocation() {
        startLocation = null;
    }

    /**
     * Sets the latest notification, sent by bridge and raise BUSY for old
     * or DISMISS notifications
     * @param next new notification or null
     */
    void setNotification(FzNotification next) {
        // Same object: nothing happens. No current notification: next (non-null here) is stored
        // and observers are told. Current one shown: a new one gets BUSY and is not stored, and
        // null changes nothing. Current one not shown: a new one makes the current get DISMISS and
        // replaces it without notifying observers, while null just clears it, as after a click or
        // close.
        if (notification != next) {
            if (notification != null) {
                if (notification.isShown()) {
                    if (next != null) {
                        next.raiseEvent(FzNotification.NotificationEvent.BUSY);
                    }
                } else {
                    if (next != null) {
                        notification.raiseEvent(FzNotification.NotificationEvent.DISMISS);
                    }
                    notification = next;
                }
            } else {
                notification = next;
                getObservable().notifyNotification(next);
            }
        }
    }

    @SuppressLint("NewApi")
    private void initialize() {
        controller = new FzController(this);
        try {
            // Failures are caught and logged, leaving webView null so init later returns false.
            webView = new ManagedWebView(getContext());
            webView.setVisibility(INVISIBLE);
            addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            Logger logger = Logger.getLogger("FUNZAY");
            logger.log(Level.SEVERE, "Failed to create WebView due to exception. " +
                    "SDK will be disabled till next relaunch", e);
        }
        // In edit mode no bridge or connectivity monitor is created, which is why the lifecycle
        // methods check isInEditMode.
        if (!isInEditMode()) {
            webController = new WebBridge(this);
            connectivity = new ConnectivityMonitor(this);
            if (webView != null) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Below Lollipop the CookieSyncManager is created and synced, and WebView
                    // session cookies are removed each time a view is created.
                    CookieSyncManager.createInstance(getContext().getApplicationContext()).sync();
                    CookieManager.getInstance().removeSessionCookie();
                }
                // Replaces the process-wide default java.net CookieHandler, so other Java
                // networking in the app also uses this persistent handler.
                CookieHandler.setDefault(new PersistentCookieHandler(getContext()));
                // software rendering for the web view on API 11 to 20
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                // Pending push confirmations are sent only when a WebView exists.
                PushConfirm.sendPushConfirmations(getContext());
            }
        }
    }

    private boolean hasSessionCookie() {
        // Without a WebView this reports true, so onResume never starts a login for a view that
        // has none.
        boolean hasCookie = true;
        if (webView != null) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeExpiredCookie();
            }
            hasCookie = false;
            // Needs init, since getHost throws before it; onResume checks gameValues first.
            // Example: a=1; xld=abc splits into a=1 and " xld=abc", which without spaces starts
            // with xld= and counts as a session.
            String cookies = CookieManager.getInstance().getCookie(getHost().toString());
            if (!TextUtils.isEmpty(cookies)) {
                String[] temp = cookies.split(";");
                for (String ar : temp) {
                    if (ar.replace(" ", "").startsWith("xld=")) {
                        hasCookie = true;
                        break;
                    }
                }
            }
        }
        return hasCookie;
    }

    /**
     * Create popup web view if not existed already
     * return new child webview or null
     */
    @Nullable
    ManagedWebView createOverlayWebView() {
        // Returns the overlay only on the call that creates it; null means either an overlay
        // already exists or creation threw.
        if (overlayWebView == null) {
            try {
                overlayWebView = new ManagedWebView(getContext());
                overlayWebView.setVisibility(INVISIBLE);
                addView(overlayWebView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
                return overlayWebView;
            } catch (Exception e) {
                Logger logger = Logger.getLogger("FUNZAY");
                logger.log(Level.SEVERE, "Failed to create WebView due to exception. " +
                        "SDK will be disabled till next relaunch", e);
            }
        }
        return null;
    }

    List<LifecycleListener> getViewStateObservable() {
        // Returns the live list, so listeners added to it get pause and resume calls in insertion
        // order and back presses newest-first.
        return viewStateListeners;
    }

    /**
     * Implemented by components that react to the host's pause, resume and back key;
     * handlesBackPress returns true to consume the press.
     */
    public static abstract interface LifecycleListener {
        public abstract boolean handlesBackPress();

        public abstract void onResumed();

        public abstract void onPaused();
    }

}
