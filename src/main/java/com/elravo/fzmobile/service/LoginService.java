/*
 * login stores the host and callback and starts the first attempt; retry reuses both, so login
 * must run before it. Each attempt calls onReady, then queues a task on the HTTP client's thread.
 * That task builds the signed body, posts it, requires user_id in the JSON answer, and turns any
 * failure into an SdkError. The outcome is posted to the main thread and dropped there once cancel
 * has been called.
 */
package com.elravo.fzmobile.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.SdkError;
import com.elravo.fzmobile.fzudid.UdidProvider;
import com.elravo.fzmobile.http.HttpClient;
import com.elravo.fzmobile.http.HttpStatusException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the device in to the FunZay host: a form POST to host + "/gic4/login" on the HTTP client's
 * thread, signed with the consumer secret (HMAC-SHA1 of the other fields, field names sorted).
 * The host answers with the user's information as JSON and sets the session cookie "xld".
 */
public final class LoginService {
    public static final String LOGIN_PATH = "login";

    public interface LoginCallback {
        void onSuccess(JSONObject userInformation);

        void onFailure(Exception e);

        /**
         * Before each request, on the caller's thread: the host is known from here on.
         */
        void onReady();
    }

    private final Context context;
    private final GameValuesProvider values;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private URI host;
    private LoginCallback callback;
    /**
     * The flag is read on the main thread in deliver; once set it stays set, so this service never
     * delivers again.
     */
    private volatile boolean cancelled;

    public LoginService(Context context, GameValuesProvider values) {
        this.context = context.getApplicationContext();
        this.values = values;
    }

    public void login(URI host, LoginCallback callback) {
        this.host = host;
        this.callback = callback;
        retry();
    }

    /**
     * Sends the login again to the same host; the answer reaches the callback on the main thread.
     */
    public void retry() {
        callback.onReady();
        // Trailing slashes are trimmed, so a host with or without one gives the same URL.
        final String url = host.toString().replaceAll("/+$", "") + Constants.INIT_INDEX_URL + LOGIN_PATH;
        HttpClient.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    // request() runs here on the HTTP thread, so an unready UDID ends as a failure
                    // callback rather than an exception on the caller's thread.
                    JSONObject user = new JSONObject(HttpClient.getInstance().send(url, request(), null).body);
                    result = user.has("user_id") ? user
                            : new SdkError(Constants.ERROR_CODE_DATA_WRONG, "No user_id in login answer");
                } catch (Exception e) {
                    result = toError(e);
                }
                deliver(result);
            }
        });
    }

    /**
     * No callback is made after this.
     */
    public void cancel() {
        cancelled = true;
    }

    private void deliver(final Object result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                // Success and failure share one Object: a JSONObject means success, and anything
                // else is an Exception.
                if (result instanceof JSONObject) {
                    callback.onSuccess((JSONObject) result);
                } else {
                    callback.onFailure((Exception) result);
                }
            }
        });
    }

    private String request() throws Exception {
        // TreeMap sorts fields by name, so the body is always consumer_key, level, package, sdk,
        // support_id, udid, version, in the order the signature covers.
        Map<String, String> fields = new TreeMap<>();
        fields.put("consumer_key", values.getConsumerKey());
        fields.put("udid", UdidProvider.getUdid());
        fields.put("version", values.getGameVersion());
        fields.put("level", values.getPlayerLevel());
        fields.put("support_id", values.getSupportId());
        fields.put("package", context.getPackageName());
        fields.put("sdk", String.valueOf(Constants.VERSION));
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Values are URL-encoded before signing, so the signature covers the text exactly as
            // sent; for example, version "1.0 b" is signed as "version=1.0+b".
            body.append(body.length() > 0 ? "&" : "").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return body + "&sign=" + sign(values.getConsumerSecret(), body.toString());
    }

    /**
     * Hex HMAC-SHA1 of text under key.
     */
    public static String sign(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
            // Masking to 0..255 makes a negative byte print as two digits, so -1 becomes "ff"; the
            // 20 HMAC-SHA1 bytes give 40 hex characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static SdkError toError(Exception e) {
        int code = Constants.ERROR_CODE_IO;
        // An SdkError keeps its own code; every other exception becomes a new SdkError carrying
        // its message.
        if (e instanceof SdkError) {
            return (SdkError) e;
        } else if (e instanceof SocketTimeoutException) {
            code = Constants.ERROR_CODE_CONNECT_TIMEOUT;
        } else if (e instanceof UnknownHostException) {
            code = Constants.ERROR_CODE_HOST_NOT_FOUND;
        } else if (e instanceof HttpStatusException && (((HttpStatusException) e).getStatusCode() == 401
                || ((HttpStatusException) e).getStatusCode() == 403)) {
            code = Constants.ERROR_CODE_AUTHORIZE;
        } else if (e instanceof JSONException) {
            code = Constants.ERROR_CODE_JSON_WRONG;
        } else if (!(e instanceof IOException)) {
            code = Constants.ERROR_CODE_DATA_WRONG;
        }
        return new SdkError(code, String.valueOf(e.getMessage()));
    }
}
