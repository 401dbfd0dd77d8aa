/*
 * Typed column and argument values in plain and nullable variants, matched by SqlCommand. Fields
 * are typed kotlin.Int and so on because the nested Int, Long, Double, Boolean and String classes
 * shadow the built-in types here.
 */
package com.eltenix.analytics.internal.storage.sqlite

sealed class SqlValue {
    data class Int(val anInt: kotlin.Int) : SqlValue()
    data class Long(val aLong: kotlin.Long) : SqlValue()
    data class Double(val aDouble: kotlin.Double) : SqlValue()
    data class Boolean(val aBoolean: kotlin.Boolean) : SqlValue()

    data class IntOrNull(val anInt: kotlin.Int?) : SqlValue()
    data class LongOrNull(val aLong: kotlin.Long?) : SqlValue()
    data class DoubleOrNull(val aDouble: kotlin.Double?) : SqlValue()
    data class StringOrNull(val string: kotlin.String?) : SqlValue()

    data class String(val string: kotlin.String) : SqlValue()
}
