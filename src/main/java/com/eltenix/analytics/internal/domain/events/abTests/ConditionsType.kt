/*
 * Lists the two condition sources with their string values and maps a string back to one of them.
 */
package com.eltenix.analytics.internal.domain.events.abTests

enum class ConditionsType(val value: String) {
    BACKEND("backend"),
    LOCAL("local");

    companion object {
        /**
         * The match ignores case, so "LOCAL" gives LOCAL, and an unknown key gives null.
         */
        fun getConditionType(key: String): ConditionsType? {
            for (type in ConditionsType.values()) {
                if (type.value.equals(key, ignoreCase = true)) return type

            }
            return null
        }
    }
}
