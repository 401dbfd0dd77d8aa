/*
 * Chooses between Amazon Device Messaging and GCM for this app and routes registration calls to
 * whichever one was chosen. checkManifest inspects the manifest and prefers ADM when its
 * permission and receivers are all in place. It falls back to GCM when GCMRegistrar accepts the
 * manifest and stores the result in the static pushState. Every other method branches on that
 * state and does nothing, or returns false or an empty id, while it is STATE_NONE. So
 * checkManifest has to run first; request does this before storing the sender id and registering.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.elravo.fzmobile.storage.AppPrefs;
import com.elravo.fzmobile.fzview.FzView;
import com.google.android.gcm.GCMRegistrar;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushRegistrar {

    private static final String TAG = "PushRegistrar";
    // Type of push service
    private static final int STATE_NONE = 0;
    private static final int STATE_ADM = 1;
    private static final int STATE_GCM = 2;
    /**
     * Shared by all methods; it starts as STATE_NONE, and only checkManifest changes it.
     */
    private static int pushState = 0;

    private PushRegistrar() {
        throw new UnsupportedOperationException();
    }

    public static void request(FzView fzview) {
        if (checkManifest(fzview.getContext().getApplicationContext())) {
            // The chosen sender id is saved under gcm_sender_id, where
            // GCMIntentService.getSenderIds reads it. With no custom id and GCM enabled, a
            // built-in default is used; with GCM disabled, nothing is saved.
            String gcmSenderID = fzview.getGameValuesProvider().getCustomGcmSenderID();
            if (gcmSenderID == null || gcmSenderID.equals("")) {
                if (fzview.getGameValuesProvider().isGcmEnabled()) {
                    gcmSenderID = "YOUR_GCM_SENDER_ID";
                    AppPrefs.putString(fzview.getContext(),
                            "gcm_sender_id",
                            "YOUR_GCM_SENDER_ID");
                }
            } else {
                AppPrefs.putString(fzview.getContext(),
                        "gcm_sender_id", gcmSenderID);
            }

            // isGcmEnabled gates registration for ADM as well as GCM, and a device that is already
            // registered is not registered again.
            if (fzview.getGameValuesProvider().isGcmEnabled()
                    && !isRegistered(fzview.getContext())) {
                try {
                    // checkDevice signals an unsupported device only by throwing, so registration
                    // is skipped here instead of failing later.
                    PushRegistrar.checkDevice(fzview.getContext());
                } catch (UnsupportedOperationException ex) {
                    // Unsupported device
                    Log.e(TAG, MessageFormat.format(
                            "This device don't support {0}. Register request wasn't be sended.",
                            pushState == STATE_GCM ? "GCM" : "ADM"), ex);
                    return;
                }
                PushRegistrar.register(fzview.getContext(), gcmSenderID);
            }

        }
    }

    /**
     * Checks that the device supports the push service. If it does not, an
     * {@link UnsupportedOperationException} exception will be thrown.
     * 
     * @param context Application context
     */
    public static void checkDevice(Context context) {
        // With STATE_NONE neither branch runs and no exception is thrown.
        if (pushState == STATE_GCM) {
            GCMRegistrar.checkDevice(context);
        } else if (pushState == STATE_ADM) {
            try {
                new ADM(context);
            } catch (Error ex) {
                throw new UnsupportedOperationException(
                        "Device does not have package com.amazon.device.messaging.ADM: " + ex);
            } catch (Exception ex) {
                throw new UnsupportedOperationException(
                        "Device does not have package com.amazon.device.messaging.ADM" + ex);
            }
        }
    }

    /**
     * Checks that the application manifest requests the proper permissions.
     */
    public static boolean checkManifest(Context context) {
        // Collects every ADM problem instead of stopping at the first, so all of them can be
        // logged if GCM is not configured either.
        ArrayList<String> errors = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Check permissions
        String registerPermission = packageName + ".permission.RECEIVE_ADM_MESSAGE";
        try {
            packageManager.getPermissionInfo(registerPermission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            errors.add("IllegalStateException(Application does not define permission "
                    + registerPermission);
        }
        // Check receivers
        PackageInfo receiversInfo = null;
        try {
            receiversInfo = packageManager.
                    getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            errors.add("IllegalStateException(Could not get receivers for package " + packageName
                    + ")");
        }
        ActivityInfo[] receivers = null;
        if (receiversInfo != null) {
            receivers = receiversInfo.receivers;
        }
        if (receivers != null && receivers.length != 0) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "number of receivers for " + packageName + ": " + receivers.length);
            }
            // Only receivers guarded by the ADM SEND permission are allowed. The two action checks
            // below then require that each receiver for the registration and receive actions is
            // one of these.
            Set<String> allowedReceivers = new HashSet<String>();
            for (ActivityInfo receiver : receivers) {
                if ("com.amazon.device.messaging.permission.SEND".equals(receiver.permission)) {
                    allowedReceivers.add(receiver.name);
                }
            }
            if (allowedReceivers.isEmpty()) {
                errors.add("IllegalStateException(No receiver allowed to receive "
                        + "com.amazon.device.messaging.permission.SEND" + ")");
            }
            checkReceiver(context, allowedReceivers, "com.amazon.device.messaging.intent.REGISTRATION", errors);
            checkReceiver(context, allowedReceivers, "com.amazon.device.messaging.intent.RECEIVE", errors);
        } else {
            errors.add("IllegalStateException(No receiver for package " + packageName + ")");
        }
        // ADM wins whenever its setup is complete, even if GCM is configured too. GCM is tried
        // only after an ADM error, and a second failure leaves STATE_NONE and logs both causes.
        if (errors.isEmpty()) {
            pushState = STATE_ADM;
        } else {
            try {
                GCMRegistrar.checkManifest(context);
                pushState = STATE_GCM;
            } catch (Exception ex) {
                Logger.getLogger("PushRegistrar").log(Level.WARNING,
                        "IC Wrong manifest configuration for GCM: ", ex);
                Logger.getLogger("PushRegistrar").log(Level.WARNING,
                        "IC Wrong configuration for ADM:");
                for (String error : errors) {
                    Logger.getLogger("PushRegistrar").log(Level.WARNING, error);
                }
                pushState = STATE_NONE;
            }
        }

        return pushState != STATE_NONE;
    }

    private static void checkReceiver(Context context, Set<String> allowedReceivers, String action,
            ArrayList<String> errors) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // The intent is limited to this package so only the app's own receivers are checked.
        // Having no receiver for the action is an error, and so is any receiver missing from
        // allowedReceivers.
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        List<ResolveInfo> receivers =
                packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (receivers.isEmpty()) {
            errors.add("IllegalStateException(No receivers for action " + action);
        }
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Found " + receivers.size() + " receivers for action " + action);
        }
        // make sure receivers match
        for (ResolveInfo receiver : receivers) {
            String name = receiver.activityInfo.name;
            if (!allowedReceivers.contains(name)) {
                errors.add("IllegalStateException(Receiver " + name
                        + " is not set with permission "
                        + "com.amazon.device.messaging.permission.SEND");
            }
        }
    }

    /**
     * Gets whether the device has been registered in the USED push service, this means, GCM or ADM.
     */
    public static boolean isRegistered(Context context) {
        // For ADM the device counts as registered when it has a non-empty registration id; any
        // failure to create ADM reads as not registered.
        boolean isRegistered = false;
        if (pushState == STATE_ADM) {
            try {
                ADM adm = new ADM(context);
                isRegistered = !TextUtils.isEmpty(adm.getRegistrationId());
            } catch (Exception ex) {
                // Do nothing
            } catch (Error er) {
                // Do nothing
            }

        } else if (pushState == STATE_GCM) {
            isRegistered = GCMRegistrar.isRegistered(context);
        }
        return isRegistered;
    }

    public static void updateRegistrationId(Context context, String regId) {
        // A null context or an empty id is ignored. For GCM the new id is stored and the server
        // flag is reset directly in GCMRegistrar, so unlike setRegisteredOnServer no token-change
        // broadcast is sent.
        if (!TextUtils.isEmpty(regId) && context != null) {

            if (pushState == STATE_ADM) {
                throw new UnsupportedOperationException("Not implemmented for Amazon");
            } else if (pushState == STATE_GCM) {
                GCMRegistrar.setRegistrationId(context, regId);
                GCMRegistrar.setRegisteredOnServer(context, false);
            }
        }
    }

    /**
     * Sets whether the device was successfully registered in the used push service, in the server
     * side. Normally, there is no need to invoke this method directly, differently if there are
     * some changes in original parameters for register.
     */
    public static void setRegisteredOnServer(Context context, boolean flag) {
        // ADM has no server flag of its own, so it is kept in the private "default" preferences
        // under AdmTokenOnServer, which isRegisteredOnServer reads back.
        if (pushState == STATE_ADM) {
            SharedPreferences prefs = context.getSharedPreferences("default", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("AdmTokenOnServer", flag);
            editor.commit();
        } else if (pushState == STATE_GCM) {
            GCMRegistrar.setRegisteredOnServer(context, flag);
        }
        // Clearing the flag broadcasts com.elravo.fzmobile.PUSH_TOKEN_CHANGE with the package name
        // as category, in any state including STATE_NONE. GCMIntentService.onRegistered triggers
        // this for each new GCM registration.
        if (!flag) {
            Intent intent = new Intent("com.elravo.fzmobile.PUSH_TOKEN_CHANGE");
            intent.addCategory(context.getPackageName());
            context.sendBroadcast(intent, null);
        }
    }

    /**
     * Gets whether the device was successfully registered in the used push service, in the server side.
     */
    public static boolean isRegisteredOnServer(Context context) {
        boolean isRegisteredOnServer = false;
        if (pushState == STATE_ADM) {
            SharedPreferences prefs = context.getSharedPreferences("default", Context.MODE_PRIVATE);
            isRegisteredOnServer = prefs.getBoolean("AdmTokenOnServer", false);
        } else if (pushState == STATE_GCM) {
            isRegisteredOnServer = GCMRegistrar.isRegisteredOnServer(context);
        }
        return isRegisteredOnServer;
    }

    public static void register(Context context, String... senderIds) {
        // For ADM any failure while starting registration is swallowed; senderIds are passed only
        // to GCM.
        if (pushState == STATE_ADM) {
            try {
                ADM adm = new ADM(context);
                adm.startRegister();
            } catch (Exception ex) {
                // Do nothing
            } catch (Error er) {
                // Do nothing
            }
        } else if (pushState == STATE_GCM) {
            GCMRegistrar.register(context, senderIds);
        }
    }

    public static void unregister(Context context) {
        // Unregistering uses the same dispatch: ADM errors are ignored, and nothing happens in
        // STATE_NONE.
        if (pushState == STATE_ADM) {
            try {
                ADM adm = new ADM(context);
                adm.startUnregister();
            } catch (Exception ex) {
                // Do nothing
            } catch (Error ex) {
                // Do nothing
            }
        } else if (pushState == STATE_GCM) {
            GCMRegistrar.unregister(context);
        }
    }

    public static String getRegistrationId(Context context) {
        // Returns an empty string when no service was chosen or ADM cannot be created.
        String registrationId = "";
        if (pushState == STATE_ADM) {
            try {
                ADM adm = new ADM(context);
                registrationId = adm.getRegistrationId();
            } catch (Exception ex) {
                // Do nothing
            } catch (Error er) {
                // Do nothing
            }
        } else if (pushState == STATE_GCM) {
            registrationId = GCMRegistrar.getRegistrationId(context);
        }
        return registrationId;
    }

}
