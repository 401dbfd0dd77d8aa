/*
 * Represents one notification sent by the bridge and reports its lifecycle events back to
 * JavaScript through a named callback. It holds its FzView only weakly, so events raised after
 * that view is collected do nothing.
 */
package com.elravo.fzmobile.fzview;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

public final class FzNotification {

    private final WeakReference<FzView> viewRef;
    private final String text;
    private final String callbackName;
    /**
     * True only while the last event raised was SHOW.
     */
    private boolean shown = false;

    public FzNotification(FzView view, String text, String callbackName) {
        this.viewRef = new WeakReference<>(view);
        this.text = text;
        this.callbackName = callbackName;
    }

    public void click() {
        raiseEvent(NotificationEvent.USER_CLICK);
    }

    public void close() {
        raiseEvent(NotificationEvent.USER_CLOSE);
    }

    public String getText() {
        return text;
    }

    public boolean isShown() {
        return shown;
    }

    public void raiseEvent(NotificationEvent event) {
        if (event == null) {
           return;
        }
        FzView view = viewRef.get();
        if (view != null) {
            // Any event other than SHOW clears the flag, so a click or close marks it hidden
            // before the view's setNotification(null) checks isShown.
            shown = event.equals(NotificationEvent.SHOW);
            if (event.equals(NotificationEvent.USER_CLICK) || event.equals(NotificationEvent.USER_CLOSE)) {
                view.setNotification(null);
            }
            // A null or empty callback name sends nothing. Example: callback onNote with SHOW
            // evaluates ;onNote(FZ.Constants.NOTIFICATIONS.STATUS.SHOW); where the enum's toString
            // supplies the qualified constant.
            if (!TextUtils.isEmpty(callbackName)) {
                String eventName = MessageFormat.format(";{0}({1});", callbackName, event);
                view.getWebController().evaluateJs(eventName);
            }
        }
    }

    public enum NotificationEvent {
        HIDE ("HIDE"),
        SHOW ("SHOW"),
        USER_CLICK ("USER_CLICK"),
        USER_CLOSE ("USER_CLOSE"),
        BUSY ("BUSY"),
        DISMISS ("DISMISS");

        private final String jsName;

        NotificationEvent(final String jsName) {
            this.jsName = jsName;
        }

        @Override
        public String toString() {
            return "FZ.Constants.NOTIFICATIONS.STATUS." + jsName;
        }

    }

}
