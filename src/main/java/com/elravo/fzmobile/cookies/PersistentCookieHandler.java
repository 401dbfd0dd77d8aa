/*
 * Connects java.net's cookie calls to the WebView's CookieManager, so HTTP answers and the page
 * share one cookie store keyed by URL.
 */
package com.elravo.fzmobile.cookies;

import android.content.Context;
import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps java.net's cookies in the web view's persistent cookie store, so the login's session
 * cookie ("xld") reaches the page and survives restarts.
 */
public final class PersistentCookieHandler extends CookieHandler {

    public PersistentCookieHandler(Context context) {
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        // Gives all cookies matching the URL as one "a=1; b=2" string, so a single Cookie header
        // carries them.
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        if (cookies == null || cookies.length() == 0) {
            // Sends no Cookie header at all rather than an empty one.
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // The match ignores case, and the null key HttpURLConnection uses for the status line
            // fails this test.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    cookieManager.setCookie(uri.toString(), cookie);
                }
            }
        }
        cookieManager.flush();
    }
}
