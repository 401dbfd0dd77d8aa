package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging (a device library, not served here). Registration is
 * asked of Amazon's service package, which this machine does not have, so no id ever comes.
 */
public class ADM {
    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
        context.startService(new Intent("com.amazon.device.messaging.intent.REGISTER")
                .setPackage("com.amazon.device.messaging").putExtra("app", context.getPackageName()));
    }

    public void startUnregister() {
        context.startService(new Intent("com.amazon.device.messaging.intent.UNREGISTER")
                .setPackage("com.amazon.device.messaging").putExtra("app", context.getPackageName()));
    }
}
