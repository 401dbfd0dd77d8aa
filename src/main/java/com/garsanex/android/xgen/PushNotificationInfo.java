/*
 * Collects the fields of one push notification, keyed by the string constants below, from either a
 * Bundle or a Firebase RemoteMessage, and exposes them through getters. Both constructors take
 * text values as given and parse priority and LED timing as decimal integers and the LED color as
 * hexadecimal. A missing or malformed number leaves its field at 0, while vibration stays null
 * unless its list has at least one element. The RemoteMessage constructor prefers the notification
 * part for a few fields, whereas the Bundle one reads only the bundle. The icon bitmaps start null
 * and are filled only through their setters.
 */
package com.garsanex.android.xgen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationInfo
{
    public static final String kChannelKey = "channel";
    public static final String kTitleKey = "title";
    public static final String kBodyKey = "body";
    private static final String kExpandedTitleKey = "expandedTitle";
    private static final String kExpandedBodyKey = "expandedBody";
    private static final String kSoundKey = "sound";
    private static final String kActionKey = "buttonAction";
    private static final String kButtonTextKey = "buttonText";
    private static final String kIconKey = "icon";
    private static final String kBigIconKey = "expandedIcon";
    private static final String kDeepLinkKey = "i";
    private static final String kPriorityKey = "priority";
    private static final String kLedColorKey = "ledColor";
    private static final String kLedOnKey = "ledOn";
    private static final String kLedOffKey = "ledOff";
    private static final String kVibrationKey = "vibration";
    private static final String kBigPictureStyleKey = "isExpandable";

    /**
     * Taken from the caller as given, not read from the message.
     */
    private int mNotifId;

    private String mChannel;
    private String mTitle;
    private String mBody;
    private String mExpandedTitle;
    private String mExpandedBody;
    private String mAction;
    private String mButtonText;
    private String mSound;
    private String mIcon;
    private String mBigIcon;
    private String mDeepLink;
    private int mPriority;
    private int mLedColor;
    private int mLedOn;
    private int mLedOff;
    /**
     * Null unless the vibration value still has content after its brackets are stripped.
     */
    private long[] mVibration;
    private boolean mBigPictureStyle;

    /**
     * Both constructors leave these null; only the setters fill them.
     */
    private Bitmap mIconBitmap;
    private Bitmap mBigIconBitmap;

    /**
     * Each text field is copied from the bundle as is, so a missing key leaves it null; only the
     * title has a fallback.
     */
    @SuppressWarnings("unused")
    public PushNotificationInfo(Context context, Bundle bundle, int notifId)
    {
        mNotifId = notifId;

        mChannel = bundle.getString(kChannelKey);
        String title = bundle.getString(kTitleKey);
        // Only a missing title falls back to the app name; an empty title string is kept as it is.
        if ( title == null ) title = AndroidApp.getAppName(context);
        mTitle = title;

        mBody = bundle.getString(kBodyKey);

        mExpandedTitle = bundle.getString(kExpandedTitleKey);
        mExpandedBody = bundle.getString(kExpandedBodyKey);

        mAction = bundle.getString(kActionKey);
        mButtonText = bundle.getString(kButtonTextKey);
        mSound = bundle.getString(kSoundKey);
        mIcon = bundle.getString(kIconKey);
        mBigIcon = bundle.getString(kBigIconKey);
        mDeepLink = bundle.getString(kDeepLinkKey);

        // Defaults are set first, so a missing key or a failed parse below leaves them in place.
        mPriority = 0;
        mLedColor = 0;
        mLedOn = 0;
        mLedOff = 0;
        mBigPictureStyle = false;

        String str = bundle.getString(kPriorityKey);

        if ( str != null && !str.isEmpty() ) {
            try {
                // Decimal only: "2" gives 2, while "high" throws NumberFormatException, which is
                // printed and leaves the priority at 0.
                mPriority = Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        str = bundle.getString(kLedColorKey);

        if ( str != null && !str.isEmpty() ) {
            try {
                // Parsed as hexadecimal: "FF0000" gives 16711680. "#FF0000" fails on the '#', and
                // "FFFF0000" exceeds the int range for parseInt, so both leave the color at 0.
                mLedColor = Integer.parseInt(str, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        str = bundle.getString(kLedOnKey);

        if ( str != null && !str.isEmpty() ) {
            try {
                mLedOn = Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        str = bundle.getString(kLedOffKey);

        if ( str != null && !str.isEmpty() ) {
            try {
                mLedOff = Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        str = bundle.getString(kVibrationKey);

        if ( str != null && !str.isEmpty() ) {
            // Brackets become spaces and are trimmed away, so "[0, 250, 100]" turns into "0, 250,
            // 100"; "[]" ends up empty and leaves the vibration null.
            str = str.replace("[", " ");
            str = str.replace("]", " ");
            str = str.trim();
            if (!str.isEmpty())
            {
                // split drops trailing empty parts, so "1,2," yields {1, 2}. An unparsable part
                // such as the empty middle in "1,,2" is printed and left as 0, giving {1, 0, 2}.
                String[] parts = str.split(",");
                long[] d = new long[parts.length];
                for (int i = 0; i < parts.length; ++i)
                {
                    String part = parts[i];
                    try {
                        d[i] = Long.parseLong(part.trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mVibration = d;
            }
        }

        str = bundle.getString(kBigPictureStyleKey);
        if (str != null) {
            // Only the exact lowercase "true" enables the style; "TRUE" or "1" give false.
            mBigPictureStyle = str.equals("true");
        }

        mIconBitmap = null;
        mBigIconBitmap = null;
    }

    /**
     * For title, body, action, sound and icon, the value from the notification part wins, and the
     * data map is used only when that value is absent or empty. Only the title then falls back to the app name, so the other
     * four may end up null. All other fields come only from the data map.
     */
    public PushNotificationInfo(Context context, RemoteMessage message, int notifId)
    {
        mNotifId = notifId;

        // The channel is read only from the data map, even when a notification part exists.
        mChannel = message.getData().get(kChannelKey);
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification != null ? notification.getTitle() : null;
        // An empty notification title falls through to the data title. The app name is used only
        // when the data title is null, so an empty data title stays empty.
        if ( title == null || title.isEmpty())
            title = message.getData().get(kTitleKey);
        if ( title == null ) title = AndroidApp.getAppName(context);
        mTitle = title;

        mBody = notification != null ? notification.getBody() : null;
        if ( mBody == null || mBody.isEmpty())
            mBody = message.getData().get(kBodyKey);
        mExpandedTitle = message.getData().get(kExpandedTitleKey);
        mExpandedBody = message.getData().get(kExpandedBodyKey);



        mAction = notification != null ? notification.getClickAction() : null;
        if ( mAction == null || mAction.isEmpty())
            mAction = message.getData().get(kActionKey);
        mButtonText = message.getData().get(kButtonTextKey);
        mSound = notification != null ? notification.getSound() : null;
        if ( mSound == null || mSound.isEmpty())
            mSound = message.getData().get(kSoundKey);
        mIcon = notification != null ? notification.getIcon() : null;
        if ( mIcon == null || mIcon.isEmpty())
            mIcon = message.getData().get(kIconKey);
        mBigIcon = message.getData().get(kBigIconKey);
        mDeepLink = message.getData().get(kDeepLinkKey);

        mPriority = 0;
        mLedColor = 0;
        mLedOn = 0;
        mLedOff = 0;
        mBigPictureStyle = false;

        // Numbers, vibration and the expandable flag follow the same parsing rules as in the
        // Bundle constructor.
        String str = message.getData().get(kPriorityKey);

        if ( str != null && !str.isEmpty() ) {
            try {
                mPriority = Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        str = message.getData().get(kLedColorKey);

        if ( str != null && !str.isEmpty() ) {
            try {
                mLedColor = Integer.parseInt(str, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        str = message.getData().get(kLedOnKey);

        if ( str != null && !str.isEmpty() ) {
            try {
                mLedOn = Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        str = message.getData().get(kLedOffKey);

        if ( str != null && !str.isEmpty() ) {
            try {
                mLedOff = Integer.parseInt(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        str = message.getData().get(kVibrationKey);

        if ( str != null && !str.isEmpty() ) {
            str = str.replace("[", " ");
            str = str.replace("]", " ");
            str = str.trim();
            if (!str.isEmpty())
            {
                String[] parts = str.split(",");
                long[] d = new long[parts.length];
                for (int i = 0; i < parts.length; ++i)
                {
                    String part = parts[i];
                    try {
                        d[i] = Long.parseLong(part.trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mVibration = d;
            }
        }

        str = message.getData().get(kBigPictureStyleKey);
        if (str != null) {
            mBigPictureStyle = str.equals("true");
        }

        mIconBitmap = null;
        mBigIconBitmap = null;
    }

    private PushNotificationInfo()
    {
    }

    public int getNotifId()
    {
        return mNotifId;
    }

    public String getChannel()
    {
        return mChannel;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getBody()
    {
        return mBody;
    }

    public String getExpandedTitle() {
        return mExpandedTitle;
    }

    public String getExpandedBody() {
        return mExpandedBody;
    }

    public String getAction()
    {
        return mAction;
    }

    public String getButtonText()
    {
        return mButtonText;
    }

    public String getSound()
    {
        return mSound;
    }

    public String getIcon()
    {
        return mIcon;
    }

    public String getBigIcon() {
        return mBigIcon;
    }

    public String getDeepLink()
    {
        return mDeepLink;
    }

    public int getPriority()
    {
        return mPriority;
    }

    public int getLedColor()
    {
        return mLedColor;
    }

    public int getLedOn()
    {
        return mLedOn;
    }

    public int getLedOff()
    {
        return mLedOff;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public long[] getVibration()
    {
        return mVibration;
    }

    public boolean getBigPictureStyle() {
        return mBigPictureStyle;
    }

    public Bitmap getIconBitmap()
    {
        return mIconBitmap;
    }

    public Bitmap getBigIconBitmap()
    {
        return mBigIconBitmap;
    }

    /**
     * The only way either bitmap becomes non-null after construction.
     */
    public void setIconBitmap(Bitmap mIconBitmap)
    {
        this.mIconBitmap = mIconBitmap;
    }

    public void setBigIconBitmap(Bitmap mBigIconBitmap)
    {
        this.mBigIconBitmap = mBigIconBitmap;
    }


}
