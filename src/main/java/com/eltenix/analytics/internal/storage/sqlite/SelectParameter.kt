/*
 * Immutable value that pairs a column name with its ColumnType.
 */
package com.eltenix.analytics.internal.storage.sqlite

data class SelectParameter(val columnName: String, val columnType: ColumnType)
