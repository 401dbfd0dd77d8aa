/*
 * Maps audience condition keys to enum constants, matched case-insensitively; unknown keys give
 * null.
 */
package com.eltenix.analytics.internal.domain.events.abTests

internal enum class AudienceKeys(val value: String) {
    DI("di"),
    BACKEND("backend"),
    PL("pl");
    companion object {
        fun getConditionType(key: String): AudienceKeys? = values().find { it.value.equals(key, ignoreCase = true) }
    }
}
