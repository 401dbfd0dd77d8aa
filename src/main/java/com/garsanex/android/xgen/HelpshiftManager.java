/*
 * Wraps the Helpshift support SDK in static calls for the engine: it installs and configures the
 * SDK, passes it the push token and incoming pushes, logs users in, and opens conversation or FAQ
 * screens whose options are built from string arrays. State is shared through static fields, so
 * the push context and token can arrive before or after init, and whichever comes second triggers
 * registration with Helpshift. An unread-message count is requested after resume and after each
 * push. The answer arrives later through the events listener, which forwards it to native code
 * through onGotNotificationCount. Most SDK calls are wrapped so that exceptions are only printed.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;

import java.util.HashMap;
import java.util.Map;

public class HelpshiftManager
{
    private static final String LOG_PREFIX = "HelpshiftManager.java";

    /**
     * Set only after Helpshift.install returns without throwing; registerDeviceToken checks it, so
     * a token that arrives earlier is held instead of being sent.
     */
    private static boolean _helpshiftInitialized;

    /**
     * Last context and token given to registerDeviceToken, kept so init can register the token
     * later; the context only gates registration and is never passed to Helpshift.
     */
    private static Context _firebasePushContext;
    private static String _firebasePushDeviceToken;

    public static void init(Application app)
    {
        try {
            Map<String, Object> config = new HashMap<String, Object>();

            config.put( "notificationIcon", "ic_notification" );
            Resources res = app.getResources();
            // getIdentifier returns 0 when the app has no string resource of that name, so the
            // channel id key is added only when the resource exists.
            int channelId = res.getIdentifier("helpshift_notification_channel_id", "string", app.getPackageName());
            if ( channelId > 0 )
                config.put("notificationChannelId", res.getString(channelId));

            config.put("enableInAppNotification", false);
            config.put("screenOrientation", 0);

            Helpshift.install(app, "YOUR_HELPSHIFT_APP_ID", "support-desk.example", config);

            // If install throws, control jumps to the catch, so the flag stays false and token
            // registration and listener setup are both skipped.
            _helpshiftInitialized = true;

            tryToRegisterPushToken();

            setEventsListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setLanguage(String lang)
    {
        try {
            Helpshift.setLanguage(lang);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the latest pair even before init so that init can read it; once initialized, a new
     * token is registered at once.
     */
    public static void registerDeviceToken(Context context, String deviceToken)
    {
        _firebasePushContext = context;
        _firebasePushDeviceToken = deviceToken;

        if ( _helpshiftInitialized )
        {
            tryToRegisterPushToken();
        }
    }

    public static void onResume()
    {
        // The count is not returned here; it comes back later through the events listener.
        getNotificationCountAsync();
    }

    public static void login(String customerId, String userName)
    {
        try {
            Map<String, String> config = new HashMap<String, String>();

            config.put("userId", customerId);
            config.put("userName", userName);

            Helpshift.login(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bundle is not passed to Helpshift; this overload only asks for a fresh unread count.
     */
    public static void handlePush(Context context, Bundle extras)
    {
        getNotificationCountAsync();
    }

    public static void handlePush(Context context, RemoteMessage message)
    {
        try {
            Helpshift.handlePush(message.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits after the catch, so the count is requested even when Helpshift.handlePush throws.
        getNotificationCountAsync();
    }

    public static void setUserName(String userName)
    {
    }

    public static void contactUs(String[] customSchema, String[] postDataServer, String[] tags)
    {
        Map<String, Object> config = makeConfig(customSchema, postDataServer, tags);
        Helpshift.showConversation(XGenEngineStarter.getActivity(), config);
    }

    /**
     * Builds the options map shared by contactUs and showFAQs. Each customSchema entry is split on
     * '#' into name, type and value: "level#number#12" becomes customIssueFields["level"] = {type:
     * "number", value: "12"}. Each postDataServer entry is split into key and value: "build#1042"
     * becomes customMetadata["build"] = "1042". An entry with too few parts throws
     * ArrayIndexOutOfBoundsException, extra parts are ignored, and a repeated name keeps its last
     * entry.
     */
    private static Map<String, Object> makeConfig(String[] customSchema, String[] postDataServer, String[] tags)
    {
        Map<String, Object> config = new HashMap<String, Object>();
        {
            Map<String, Object> customIssueFields = new HashMap<String, Object>();
            for(String param : customSchema)
            {

                String[] temp = param.split("#");

                Map<String, String> item = new HashMap<String, String>();
                item.put("type", temp[1]);
                item.put("value", temp[2]);
                customIssueFields.put(temp[0], item);
            }
            config.put("customIssueFields", customIssueFields);
        }
        {
            HashMap<String, String> customMetadata = new HashMap<String, String>();
            for (String param : postDataServer)
            {

                String[] temp = param.split("#");
                customMetadata.put(temp[0], temp[1]);
            }
            config.put("customMetadata", customMetadata);

        }

        // An empty tags array is replaced by the single tag "no_tags", so the map always carries a
        // tags entry.
        if(tags.length > 0)
            config.put("tags", tags);
        else
            config.put("tags", new String[] {"no_tags"});

        return config;
    }

    /**
     * Only receivedUnreadMessageCount is handled; any other event name passes through the switch
     * with no effect.
     */
    private static void setEventsListener()
    {
        Helpshift.setHelpshiftEventsListener(new HelpshiftEventsListener() {
        /**
         * Use this method to handle events received from Helpshift SDK.
         *
         * @param eventName : Name of the event that has been triggered.
         * @param value     : Dictionary containing values passed with specific event.
         */
        @Override
        public void onEventOccurred(@NonNull String eventName, Map<String, Object> value) {
            try {
                switch (eventName) {
                    case "receivedUnreadMessageCount": {
                        // The casts expect an Integer count and a Boolean fromCache; a missing key
                        // unboxes null, and the resulting NullPointerException is printed by the
                        // generic catch.
                        int count = (Integer) value.get("count");
                        boolean fromCache = (Boolean) value.get("fromCache");

                        // The source word is joined straight to the number, so a cached count of 3
                        // logs "local3" and a fetched one logs "server3".
                        if(fromCache)
                            XGenLog.d(LOG_PREFIX, "Notification Count", "local" + count);
                        else
                            XGenLog.d(LOG_PREFIX, "Notification Count", "server" + count);

                        onGotNotificationCount(count);
                    }
                    break;
                }
            } catch (UnsatisfiedLinkError e) {
                // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch to
                // keep a missing native method from escaping the SDK callback.
                XGenLog.d(LOG_PREFIX, "No implementation found for native method onGotNotificationCount: native library was unloaded.");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onUserAuthenticationFailure(@NonNull HelpshiftAuthenticationFailureReason action) {

        }
    });
    }

    /**
     * Modes 0 and 1, and any unlisted mode through default, open the full FAQ list. Mode 2 opens a
     * single FAQ and mode 3 a FAQ section, each with queryMessage as the id argument. withTags is
     * stored under enableContactUs unchanged. Parsing errors from makeConfig are caught here,
     * whereas contactUs lets them propagate.
     */
    public static void showFAQs(int mode, String withTags, String[] customSchema, String[] postDataServer, String queryMessage, String[] tags)
    {
        try {
            Map<String, Object> config = makeConfig(customSchema, postDataServer, tags);
            config.put("enableContactUs", withTags);
            Activity activity = XGenEngineStarter.getActivity();

            switch(mode)
            {
                default:
                case 0:
                    Helpshift.showFAQs(activity, config);
                    break;
                case 1:
                    Helpshift.showFAQs(activity, config);
                    break;
                case 2:
                    Helpshift.showSingleFAQ(activity, queryMessage, config);
                    break;
                case 3:
                    Helpshift.showFAQSection(activity, queryMessage, config);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showCampaignMessage(String type)
    {
    }

    public static void showCampaignInbox()
    {
    }

    public static int getCampaignNotificationCount()
    {
        return 0;
    }

    private static void tryToRegisterPushToken()
    {
        // Both values must have come from registerDeviceToken; the context is only checked for
        // null.
        if ( _firebasePushContext != null && _firebasePushDeviceToken != null )
        {
            try
            {
                Helpshift.registerPushToken(_firebasePushDeviceToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void handleFirebasePush(Context context, RemoteMessage message)
    {
        // A null context skips the Helpshift call, but the unread count is still requested.
        if ( context != null ) {
            try {
                Helpshift.handlePush(message.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        getNotificationCountAsync();
    }

    /**
     * requestUnreadMessageCount returns nothing here; its result reaches onGotNotificationCount
     * through the receivedUnreadMessageCount event.
     */
    public static void getNotificationCountAsync()
    {
        try {
            Helpshift.requestUnreadMessageCount(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the loaded native library; a call without a matching native symbol raises
     * UnsatisfiedLinkError, which the events listener catches.
     */
    private static native void onGotNotificationCount(int count);

    private static native void onGotCampaignNotificationCount(int count);
}
