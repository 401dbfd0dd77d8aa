/*
 * Holds one condition on a user property and tests it: string values must match exactly, and
 * whole-number values are compared by the sign of comparison.
 */
package com.jalnolix.gsads.timers;

import com.jalnolix.gsservices.UserProperties2;

public class PlacementRule {
    public Object value;
    public String key;
    public int comparison;

    public PlacementRule(String key, Object value, int comparison) {
        this.key = key;
        this.value = value;
        this.comparison = comparison;
    }

    // comparison > 0: user value must be greater, < 0: smaller, 0: equal
    public boolean matches(UserProperties2 user) {
        // String rules ignore comparison.
        if (value instanceof String) {
            return ((String) value).equals(user.getStringProperty(key));
        } else if (value instanceof Integer || value instanceof Long) {
            // Long values are cut to int before comparing.
            int v = ((Number) value).intValue();
            int userV = user.getIntProperty(key);
            if (comparison > 0)
                return userV > v;
            if (comparison < 0)
                return userV < v;
            return userV == v;
        } else {
            return false; // cannot handle otherwise
        }
    }
}
