package com.garsanex.android.xgen;

import java.util.HashMap;

/**
 * One scheduled local notification, as AndroidLocalNotificationManager keeps it across starts:
 * save() gives the map that SaveHelpers writes, load() reads it back.
 */
public class LocalNotificationInfo
{
    private final long timestamp;
    private final int repeatInterval;
    private final String channel;
    private final String title;
    private final String body;
    private final String action;
    private final String userInfo;
    private final String sound;
    private final int badgeNumber;

    public LocalNotificationInfo(long timestamp, int repeatInterval, String channel, String title, String body,
                                 String action, String userInfo, String sound, int badgeNumber)
    {
        this.timestamp = timestamp;
        this.repeatInterval = repeatInterval;
        this.channel = channel;
        this.title = title;
        this.body = body;
        this.action = action;
        this.userInfo = userInfo;
        this.sound = sound;
        this.badgeNumber = badgeNumber;
    }

    public long getTimestamp() { return timestamp; }

    public int getRepeatInterval() { return repeatInterval; }

    public String getChannel() { return channel; }

    public String getTitle() { return title; }

    public String getBody() { return body; }

    public String getAction() { return action; }

    public String getUserInfo() { return userInfo; }

    public String getSound() { return sound; }

    public int getBadgeNumber() { return badgeNumber; }

    public HashMap<String, Object> save()
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("timestamp", timestamp);
        map.put("repeatInterval", repeatInterval);
        map.put("channel", channel);
        map.put("title", title);
        map.put("body", body);
        map.put("action", action);
        map.put("userInfo", userInfo);
        map.put("sound", sound);
        map.put("badgeNumber", badgeNumber);
        return map;
    }

    public static LocalNotificationInfo load(HashMap<String, Object> map)
    {
        return new LocalNotificationInfo((Long) map.get("timestamp"), (Integer) map.get("repeatInterval"),
                (String) map.get("channel"), (String) map.get("title"), (String) map.get("body"),
                (String) map.get("action"), (String) map.get("userInfo"), (String) map.get("sound"),
                (Integer) map.get("badgeNumber"));
    }
}
