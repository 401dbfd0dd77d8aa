/*
 * Converts a list of EventParam into the two forms the Android SQLite API takes. addValues writes
 * each parameter under its own name into a ContentValues. toStringArray turns the same list into
 * an array of positional string arguments. Both functions branch on the SqlValue variant of each
 * parameter across the same nine cases and read the list in its given order; they share no state.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.ContentValues
import com.eltenix.analytics.internal.storage.EventParam

/**
 * Mutates the receiver and returns it so the call can be chained. A repeated name overwrites the
 * earlier value, because ContentValues keeps one value per key. A null inside an OrNull variant is
 * stored as null for that column.
 */
fun ContentValues.addValues(params: List<EventParam>): ContentValues {
    for (param in params) {
        when (val value = param.value) {
            is SqlValue.Int -> {
                put(param.name, value.anInt)
            }
            is SqlValue.Long -> {
                put(param.name, value.aLong)
            }
            is SqlValue.Double -> {
                put(param.name, value.aDouble)
            }
            is SqlValue.Boolean -> {
                put(param.name, value.aBoolean)
            }
            is SqlValue.String -> {
                put(param.name, value.string)
            }
            is SqlValue.IntOrNull -> {
                put(param.name, value.anInt)
            }
            is SqlValue.LongOrNull -> {
                put(param.name, value.aLong)
            }
            is SqlValue.DoubleOrNull -> {
                put(param.name, value.aDouble)
            }
            is SqlValue.StringOrNull -> {
                put(param.name, value.string)
            }
        }
    }
    return this
}

/**
 * The array keeps the list order, so element i binds to the i-th ? placeholder; every value is
 * rendered as text.
 */
fun List<EventParam>.toStringArray(): Array<String> {
    val result = mutableListOf<String>()
    for (param in this) {
        when (val value = param.value) {
            is SqlValue.Int -> {
                result.add(value.anInt.toString())
            }
            is SqlValue.Long -> {
                result.add(value.aLong.toString())
            }
            is SqlValue.Double -> {
                result.add(value.aDouble.toString())
            }
            is SqlValue.Boolean -> {
                // Booleans become 1 or 0, the integer form SQLite keeps for them, so they compare
                // equal to values written through addValues.
                result.add(if (value.aBoolean) "1" else "0")
            }
            is SqlValue.String -> {
                result.add(value.string)
            }
            is SqlValue.IntOrNull -> {
                result.add(value.anInt.toString())
            }
            is SqlValue.LongOrNull -> {
                result.add(value.aLong.toString())
            }
            is SqlValue.DoubleOrNull -> {
                result.add(value.aDouble.toString())
            }
            is SqlValue.StringOrNull -> {
                // For a null value, toString yields the text null, as the other OrNull branches
                // do, rather than an SQL NULL.
                result.add(value.string.toString())
            }
        }
    }
    return result.toTypedArray()
}
