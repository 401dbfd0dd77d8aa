/*
 * Builds one analytics event as lists of string attributes and numeric metrics, with a random
 * event_id attribute added first. Non-internal events also get debug, orientation and TV metrics
 * when AdsSettings switches them on. Each add method returns the event for chaining and runs
 * checkConstraints, which only logs whether the event fits the server limits and never drops data.
 * Long values can be split into numbered attributes with addChunkedAttribute.
 */
package com.jalnolix.gsservices.stats;

import androidx.annotation.NonNull;

import com.jalnolix.gsservices.GameServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.Logger2;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

//класс для создания и добавления данных в локальном объекте события

public class AdsEvent {
    public static class AdsEventAttribute {
        public String name;
        public String value;

        public AdsEventAttribute (String name_, String value_) {
            name = name_;
            value = value_;
        }
    }

    public static class AdsEventMetric {
        public String name;
        public double value;

        public AdsEventMetric (String name_, double value_) {
            name = name_;
            value = value_;
        }
    }

    public AdsEvent(String event_name) {
        this(event_name, false);
    }

    /**
     * When internal is true, the setting-driven metrics are skipped. Otherwise they are added in
     * the order debug_mode, orientation, atv.
     */
    public AdsEvent(String event_name, boolean event_internal) {
        eventName = event_name;
        eventType = "";
        attributes = new LinkedList<>();
        metrics = new LinkedList<>();
        eventId = generateId();
        internal = event_internal;

        // Every event starts with one attribute, so it has at most 39 more parameters before
        // checkConstraints warns.
        addAttribute(eventIdKey(), eventId.toString());

        if (!internal) {
            if (AdsSettings.eventsDebugMode == 1) {
                addIntMetric("debug_mode", 1);
            }
            // Without a GameServices instance, orientation is sent as 0 and atv as 2.
            if (AdsSettings.eventsOrientationMode == 1) {
                addIntMetric("orientation", GameServices.getInstance() != null ? GameServices.getInstance().getOrientation() : 0);
            }
            if (AdsSettings.eventsAndroidTvMode == 1) {
                Boolean isAndroidTv = GameServices.getInstance() != null ? GameServices.getInstance().isAndroidTv() : null;
                //один, если это телевизор, ноль, если нет, два, если неизвестно
                int atv = isAndroidTv == null ? 2 : (isAndroidTv ? 1 : 0);
                addIntMetric("atv", atv);
            }
        }
    }

    /**
     * The copy gets a fresh event_id and is never internal. The source's attributes are then
     * appended, so the copy holds two event_id attributes, the new one first, and debug,
     * orientation or TV metrics may appear twice; all of these count toward the 40-parameter
     * limit.
     */
    public AdsEvent(AdsEvent event, String event_name) {
        this(event_name);

        //копировать данные из event объекта в новый объект созданный с новым именем
        eventType = event.eventType;
        for (AdsEventAttribute a : event.attributes) addAttribute(a.name, a.value);
        for (AdsEventMetric m : event.metrics) addDoubleMetric(m.name, m.value);
    }

    /**
     * Returns the first metric with that name, and 0.0 both when it is absent and when it is
     * stored as zero.
     */
    public double getMetric(String name) {
        for (AdsEventMetric m : metrics) {
            if (m.name.equals(name)) return m.value;
        }
        return 0.0;
    }

    public AdsEvent setEventType(String event_type) {
        eventType = event_type;
        return this;
    }

    public AdsEvent addDoubleMetric(String metric_name, double value) {
        metrics.add(new AdsEventMetric(metric_name, value));
        checkConstraints();
        return this;
    }

    /**
     * The int is stored as a double; there is no separate integer metric.
     */
    public AdsEvent addIntMetric(String metric_name, int value) {
        metrics.add(new AdsEventMetric(metric_name, value));
        checkConstraints();
        return this;
    }

    public AdsEvent addAttribute(String attribute_name, String value) {
        attributes.add(new AdsEventAttribute(attribute_name, value));
        checkConstraints();
        return this;
    }

    //атрибут с возможным разбиением на несколько частей
    public AdsEvent addChunkedAttribute(String attribute_name, String value, boolean divide) {
        // With maxValueLength 200, a 450-char value becomes name_0 (chars 0-199), name_1 (200-399)
        // and name_2 (400-449), because the loop runs while i*200 < 450. A value that fits stays a
        // single attribute under the plain name.
        if (divide && !isWithinMaxLength(value)) {
            int i = 0;
            while (i*maxValueLength < value.length()) {
                addAttribute(attribute_name+"_"+i, value.substring(i*maxValueLength, Math.min(value.length(), (i+1)*maxValueLength)));
                ++i;
            }
        } else {
            addAttribute(attribute_name, value);
        }
        return this;
    }

    public AdsEvent addBooleanAttribute(String attribute_name, boolean value) {
        attributes.add(new AdsEventAttribute(attribute_name, value ? "true" : "false"));
        checkConstraints();
        return this;
    }

    public String eventType;
    public final String eventName;
    public List<AdsEventAttribute> attributes;
    public List<AdsEventMetric> metrics;
    /**
     * Fixed at construction and mirrored in the event_id attribute.
     */
    public final UUID eventId;
    public boolean dirty = false;
    public boolean reported = false;
    public boolean failed = false;
    public boolean internal = false;

    //ID события - случайный UUID
    public static UUID generateId() {
        return UUID.randomUUID();
    }

    public static String eventIdKey() {
        return "event_id";
    }

    public final boolean isWithinMaxLength(@NonNull final String value) {
        return value.length() <= maxValueLength;
    }

    /**
     * These are shared, mutable limits, and changing maxValueLength also changes the chunk size
     * used by addChunkedAttribute.
     */
    public static int maxNameLength = 48, maxValueLength = 200;
    //проверяется соответствие событий лимитам сервера
    //на клиент ошибок не отправляем но о них сообщаем
    public boolean checkConstraints() {
        // All three limits are checked without stopping at the first miss, so every offending name
        // or value is logged. The result is only informative, since the add methods ignore it.
        boolean result = true;
        try {
            //количество атрибутов и метрик не должно превышать 40 параметров
            if (attributes.size() + metrics.size() > 40) {
                Logger2.warn("AdsEvent: CheckIfFitsConstraints: params amount (attributes + metrics) exceeds 40, event may not be delivered to AWS!");
                result = false;
            }

            //проверяется длинна названия метрики
            for (AdsEventMetric metric : metrics) {
                if (metric.name != null && metric.name.length() > maxNameLength) {
                    Logger2.warn("AdsEvent: CheckIfFitsConstraints: metric's name '"+metric.name+"' exceeds "
                            +maxNameLength+", it would be truncated while sending to AWS!");
                    result = false;
                }
            }

            //аналогичная проверка атрибутов
            //при этом длина value: макс 200 символов
            for (AdsEventAttribute attribute : attributes) {
                if (attribute.name != null && attribute.name.length() > maxNameLength) {
                    Logger2.warn("AdsEvent: CheckIfFitsConstraints: attribute's name '"+attribute.name+"' exceeds "
                            +maxNameLength+", it would be truncated while sending to AWS!");
                    result = false;
                }
                // A null attribute value throws inside isWithinMaxLength. The catch turns that
                // into a logged error and false, and later attributes go unchecked.
                if (!isWithinMaxLength(attribute.value)) {
                    Logger2.warn("AdsEvent: CheckIfFitsConstraints: attribute's value '"+attribute.value+"' exceeds "
                            +maxValueLength+", it would be truncated while sending to AWS!");
                    result = false;
                }
            }
        } catch (Exception e) {
            Logger2.error("AdsEvent: CheckIfFitsConstraints: exception: "+e.toString()+", "+e.getMessage());
            result = false;
        }

        if (result) {
            Logger2.info("AdsEvent: CheckIfFitsConstraints: event '"+eventName+"', result: true");
        } else {
            Logger2.info("AdsEvent: CheckIfFitsConstraints: event '"+eventName+"', result: false");
        }
        return result;
    }
}
