package com.elravo.fzmobile.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The SDK's web view: JavaScript and DOM storage on, as the FunZay page needs them.
 */
public class ManagedWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public ManagedWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
