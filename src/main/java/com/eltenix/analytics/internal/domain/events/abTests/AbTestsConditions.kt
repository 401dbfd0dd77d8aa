/*
 * Lists comparison, membership and boolean operators with their text symbols, found by substring
 * lookup.
 */
package com.eltenix.analytics.internal.domain.events.abTests

enum class AbTestsConditions(val value: String) {

    IN("IN"),
    NOT_IN("NOT IN"),
    LESS("<"),
    MORE(">"),
    EQUALS("=="),
    NOT_EQUALS("!="),
    MORE_OR_EQUAL(">="),
    LESS_OR_EQUAL("<="),
    BOOLEAN("boolean");

    companion object {
        // First condition whose value contains the given key, case-sensitive
        fun contains(key: String): AbTestsConditions? = values().find { it.value.contains(key, false) }
    }
}
