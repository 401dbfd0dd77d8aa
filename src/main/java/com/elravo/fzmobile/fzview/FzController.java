/*
 * Turns game-side requests into JavaScript commands for the web layer of an FzView and stores some
 * support data in preferences. Most methods wrap their arguments in a JSONObject, have the view's
 * WebBridge build a call for a NativeCommand, and evaluate it; payment and push-token calls also
 * pass a confirmation string. GICCall can register a one-shot observer keyed by a generated token,
 * and results passed to notifyObservers with that token reach the caller's callback. JSON
 * serialization errors are logged, not thrown.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.SdkException;
import com.elravo.fzmobile.storage.AppPrefs;
import com.elravo.fzmobile.fzudid.UdidProvider;
import com.elravo.fzmobile.fzview.observer.GICCallCallback;
import com.elravo.fzmobile.fzview.observer.ObserverList;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class FzController {

    public static final String BUNDLE_INFO_KEY = "currentBundle";

    /**
    * Key for additional identification data, that can be later viewed in user Extra on support page.
    */
    public static final String SUPPORT_EXTRA_KEY = "supportExtra";

    /**
     * Key for identification and filtration users on support page.
     */
    public static final String SUPPORT_ID_KEY = "inGamePlayerId";
    /**
     * Key for mark user as cheater at support page.
     * Boolean value - true or false.
     */
    public static final String IS_CHEATER_KEY = "inPlayerCheater";
    /**
     * Key of javascript for run after server success response.
     * String value must contain valid javascript.
     */
    public static final String CONFIRM_JS_KEY = "confirmationJs";
    /**
     * Static, so every controller in the process shares it and tokens from different views still
     * differ; incrementAndGet keeps values distinct across threads.
     */
    private static final AtomicLong tokenCounter = new AtomicLong();
    private final Logger logger = Logger.getLogger("FzController");
    private final FzView fzView;
    /**
     * Holds the pending GICCall result observers; each one removes itself once its token has
     * matched.
     */
    private ObserverList<ResultObserver> observers = new ObserverList<>();


    /**
     * Creates new controller for {@link FzView}
     */
    public FzController(FzView fzView) {
        // Rejected at construction because every method dereferences fzView.
        if (fzView == null) {
            throw new NullPointerException("fzView must not be null");
        }
        this.fzView = fzView;
    }

    /**
     * Returns the unique device identifier
     */
    public String getUDID() throws SdkException {
        return UdidProvider.getUdid();
    }

    /**
     * Generic interface for calling any gic api method from FZ.GIC object.
     *
     * @param method - FZ.GIC object property name to call
     * @param arguments - any json serialisable object
     * @param callback - {@link GICCallCallback} object receiving the result, may be null
     */
    public void GICCall(String method, Object arguments, final GICCallCallback callback) {
        // Stays null when no callback is given; org.json's put with a null value drops the key, so
        // such requests carry no token and register no observer.
        String token = null;
        final String callbackToken;
        if (callback != null) {
            // The token pairs a result with this call; it embeds the method name, current millis
            // and a running counter, so no two calls get the same token.
            token = MessageFormat.format("FzController.GICCall.{0}#{1}.{2}", method, System.currentTimeMillis(),
                    String.valueOf(tokenCounter.incrementAndGet()));
            // Copied into a final local so the anonymous observer can capture it.
            callbackToken = token;
            ResultObserver observer = new ResultObserver() {
                @Override
                public void onResult(String senderToken, String data) {
                    // Every observer sees every result; only the one whose token matches forwards
                    // the data and unregisters, so a callback fires at most once.
                    if (callbackToken.equals(senderToken)){
                        callback.callbackResult(data);
                        observers.removeObserver(this);
                    }
                }
            };
            // Registered before the request is built and evaluated, so the observer already exists
            // when the call goes out.
            observers.addObserver(observer);
        }
        try {
            // A null arguments value is likewise left out of the payload.
            JSONObject data = new JSONObject()
                    .put("method", method)
                    .put("arguments", arguments)
                    .put("token", token);
            fzView.getWebController().evaluateJs(fzView.getWebController()
                    .buildCall(NativeCommand.NATIVE_CALL, data));
        } catch (JSONException e) {
            // If serialization fails nothing is sent, but an observer added above stays
            // registered.
            logger.log(Level.SEVERE, "Serialization error in GICCall", e);
        }
    }

    interface ResultObserver {
        void onResult(String token, String data);
    }

    /**
     * Fans one token and data pair out to all registered observers; those with other tokens ignore
     * it.
     */
    void notifyObservers(String token, String data) {
        for (ResultObserver observer: observers.getObservers()) {
            observer.onResult(token, data);
        }
    }

    @Deprecated
    public void launchEvent(String key, String args) {
        // Hands args to buildCall under the caller's key as a plain Object, with no JSON wrapping.
        fzView.getWebController().evaluateJs(fzView
                .getWebController().buildCall(key, (Object) args));
    }

    public void savePayment(String productId,
                            String isoCurrency, Double price,
                            String subjectCurrency, Double cost) {
        // Only productId is checked; price and cost are unboxed with doubleValue, so null for
        // either throws NullPointerException, while null currencies are just omitted by put.
        if (productId == null) {
            throw new NullPointerException("productId must not be null");
        }
        try {
            JSONObject data = new JSONObject()
                    .put("productId", productId)
                    .put("isoCurrency", isoCurrency)
                    .put("price", price.doubleValue())
                    .put("subjectCurrency", subjectCurrency)
                    .put("subjectAmount", cost.doubleValue());
            // Goes through evaluateWithConfirmation with a confirmation string instead of plain
            // evaluateJs.
            fzView.getWebController().evaluateWithConfirmation(fzView.getWebController()
                    .buildCall(NativeCommand.NATIVE_SAVE_PAYMENT, data), "rpc_payment_success");
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Serialization error on savePayment", e);
        }
    }

    public void setIsCheater(boolean state) {
        try {
            JSONObject data = new JSONObject()
            .put("state", state);
            fzView.getWebController().evaluateJs(fzView.getWebController()
                    .buildCall(NativeCommand.NATIVE_SET_IS_CHEATER, data));
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Serialization error on setIsCheater", e);
        }
        // Runs after and outside the try, so the flag is stored as the string true or false even
        // when the JS call could not be built.
        AppPrefs.putString(fzView.getContext(), IS_CHEATER_KEY, state ? "true" : "false");
    }

    public void setPlayerLevel(int level) {
        try {
            JSONObject data = new JSONObject()
            .put("level", level);
            fzView.getWebController().evaluateJs(fzView.getWebController()
                    .buildCall(NativeCommand.NATIVE_SET_PLAYER_LEVEL, data));
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Serialization error on setPlayerLevel", e);
        }
    }

    public void setPushesAllowed(boolean state) {
        // Delegated wholly to the bridge; no JSON payload is built here.
        fzView.getWebController().setPushesAllowed(state);
    }

    public void setSupportExtra(String extra) {
        // Stored only in local preferences; nothing is sent to the web layer.
        AppPrefs.putString(fzView.getContext(), SUPPORT_EXTRA_KEY, extra);
    }

    public void setSupportId(String id) {
        AppPrefs.putString(fzView.getContext(), SUPPORT_ID_KEY, id);
        logger.log(Level.FINE, "Set support id to " + id);
    }

    public void showFunzay() {
        fzView.showFunzay();
    }

    public void showFunzay(Constants.Location location) {
        fzView.showFunzay(location);
    }

    public void updatePushToken(String token) {
        // Rejected up front so a null never reaches the payload, where put would drop the key.
        if (token == null) {
            throw new NullPointerException("token must not be null");
        }
        try {
            JSONObject data = new JSONObject()
            .put("token", token);
            fzView.getWebController().evaluateWithConfirmation(fzView.getWebController()
                    .buildCall(NativeCommand.NATIVE_UPDATE_PUSH_TOKEN, data), "rpc_token_update_sucess");
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Serialization error in updatePushToken", e);
        }
    }

}
