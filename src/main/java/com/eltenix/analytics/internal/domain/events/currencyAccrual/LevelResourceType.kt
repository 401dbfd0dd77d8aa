/*
 * Gives each level resource type a Long code, which is stored in the type column and mapped back
 * by fromLong.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

internal enum class LevelResourceType(val value: Long) {
    Earned(0),
    Bought(1),
    Spent(2);

    companion object {
        fun fromLong(value: Long): LevelResourceType =
            values().first { it.value == value }
    }

}
