/*
 * Builds SQLite selection strings and their argument lists from EventParam name/value pairs, and
 * turns a cursor row back into EventParams. Callers pass one shared StringBuilder and argument
 * list to parseWhereParameter once per parameter. Each call joins its clause to earlier ones with
 * " and " and adds one argument, so arguments stay in the same order as the clauses.
 * createSelection is a separate path that uses names only. getRecord reads the cursor's current
 * row through one typed reader per column kind.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.Cursor
import com.eltenix.analytics.internal.storage.EventParam

internal class SqlCommand {
    companion object {
        /**
         * Appends one clause for param and adds its argument; only Int, Long, Double, Boolean,
         * StringOrNull and String values produce output, and any other value adds nothing.
         * Example: a: String "x", b: Int 3, c: String "y" gives "a LIKE ? and b<p> and c<p>" with
         * args ["x", "3", "y"], where <p> is removerPattern.value.
         */
        internal fun parseWhereParameter(
                param: EventParam,
                selectionBuilder: StringBuilder,
                selectionArgsList: MutableList<String?>,
                removerPattern: RemoverPattern
        ) {
            when (param.value) {
                is SqlValue.Int -> {
                    addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                }
                is SqlValue.Long -> {
                    addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                }
                is SqlValue.Double -> {
                    addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                }
                is SqlValue.Boolean -> {
                    if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    selectionBuilder.append("${param.name}${removerPattern.value}")
                    // Booleans are bound as the text "1" or "0", which matches getBoolean reading
                    // 1 back as true.
                    val intValue: Int = if (param.value.aBoolean) { 1 } else { 0 }
                    selectionArgsList.add(intValue.toString())
                }
                is SqlValue.StringOrNull -> {
                    if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    // Only the first string parameter gets "LIKE ?"; once "LIKE" occurs anywhere
                    // in the builder's text, later strings take removerPattern instead.
                    if (!selectionBuilder.contains("LIKE")) {
                        selectionBuilder.append("${param.name} LIKE ?")
                    } else {
                        selectionBuilder.append("${param.name}${removerPattern.value}")
                    }

                    // The argument may be null here and is added as is.
                    selectionArgsList.add(param.value.string)
                }
                is SqlValue.String -> {
                    if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    if (!selectionBuilder.contains("LIKE")) {
                        selectionBuilder.append("${param.name} LIKE ?")
                    } else {
                        selectionBuilder.append("${param.name}${removerPattern.value}")
                    }
                    selectionArgsList.add(param.value.string)
                }
                else -> {}
            }
        }


        /**
         * Shared by the Int, Long and Double branches: writes the joined name plus
         * removerPattern.value, then the number's toString, so Double 2.5 becomes "2.5". The else
         * branch is not reached from parseWhereParameter, which only calls this for those three
         * types.
         */
        private fun addNumber(param: EventParam,
                              selectionBuilder: StringBuilder,
                              selectionArgsList: MutableList<String?>,
                              removerPattern: RemoverPattern) {
            if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
            selectionBuilder.append("${param.name}${removerPattern.value}")
            when (param.value) {
                is SqlValue.Int -> {
                    selectionArgsList.add(param.value.anInt.toString())
                }
                is SqlValue.Long -> {
                    selectionArgsList.add(param.value.aLong.toString())
                }
                is SqlValue.Double -> {
                    selectionArgsList.add(param.value.aDouble.toString())
                }
                else -> {}
            }
        }

        /**
         * Turns every parameter into "name = ?" joined by " and ", so [a, b] gives "a = ? and b =
         * ?". Values are ignored, so the caller must supply the arguments itself in list order. An
         * empty list gives null, not an empty string.
         */
        internal fun List<EventParam>.createSelection(): String? {
            return if (isEmpty()) {
                null
            } else {
                val selectionBuilder = StringBuilder()

                forEach { param ->
                    if (selectionBuilder.isNotEmpty()) selectionBuilder.append(" and ")
                    selectionBuilder.append("${param.name} = ?")
                }

                selectionBuilder.toString()
            }
        }

        /**
         * Reads the cursor's current row, so the cursor must already be moved onto a row. Returns
         * one EventParam per column, in the order of columns, each named by its column name. The
         * declared column type, not the stored SQLite type, picks the reader.
         */
        internal fun getRecord(cursor: Cursor, columns: MutableList<SelectParameter>): MutableList<EventParam> {
            val record = mutableListOf<EventParam>()

            for (column in columns) {
                val eventParam = when (column.columnType) {
                    is ColumnTypeInt -> getInt(cursor, column.columnName)
                    is ColumnTypeLong -> getLong(cursor, column.columnName)
                    is ColumnTypeBoolean -> getBoolean(cursor, column.columnName)
                    is ColumnTypeDouble -> getDouble(cursor, column.columnName)
                    is ColumnTypeString -> getString(cursor, column.columnName)

                    is ColumnTypeIntOrNull -> getIntOrNull(cursor, column.columnName)
                    is ColumnTypeLongOrNull -> getLongOrNull(cursor, column.columnName)
                    is ColumnTypeDoubleOrNull -> getDoubleOrNull(cursor, column.columnName)
                    is ColumnTypeStringOrNull -> getStringOrNull(cursor, column.columnName)
                }
                record.add(eventParam)
            }

            return record
        }

        /**
         * The index is looked up by name on every call and is not cached across rows.
         */
        private fun getInt(cursor: Cursor, columnName: String): EventParam {
            val columnIndex = cursor.getColumnIndex(columnName)
            return EventParam(
                    name = columnName,
                    value = SqlValue.Int(cursor.getInt(columnIndex))
            )
        }

        private fun getLong(cursor: Cursor, columnName: String): EventParam {
            val columnIndex = cursor.getColumnIndex(columnName)
            return EventParam(
                    name = columnName,
                    value = SqlValue.Long(cursor.getLong(columnIndex))
            )
        }

        private fun getDouble(cursor: Cursor, columnName: String): EventParam {
            val columnIndex = cursor.getColumnIndex(columnName)
            return EventParam(
                    name = columnName,
                    value = SqlValue.Double(cursor.getDouble(columnIndex))
            )
        }

        private fun getBoolean(cursor: Cursor, columnName: String): EventParam {
            val columnIndex = cursor.getColumnIndex(columnName)
            // Only a stored 1 reads as true; 0, 2 or any other integer reads as false.
            return EventParam(
                    name = columnName,
                    value = SqlValue.Boolean(cursor.getInt(columnIndex) == 1)
            )
        }


        private fun getString(cursor: Cursor, columnName: String): EventParam {
            val columnIndex = cursor.getColumnIndex(columnName)
            return EventParam(
                    name = columnName,
                    value = SqlValue.String(cursor.getString(columnIndex))
            )
        }

        /**
         * isNull is checked first so a SQL NULL stays null instead of being read as a number; the
         * other OrNull readers follow the same rule.
         */
        private fun getIntOrNull(cursor: Cursor, columnName: String): EventParam {
            val columnIndex = cursor.getColumnIndex(columnName)
            return EventParam(
                    name = columnName,
                    value = SqlValue.IntOrNull(if (cursor.isNull(columnIndex)) null else cursor.getInt(columnIndex))
            )
        }

        private fun getLongOrNull(cursor: Cursor, columnName: String): EventParam {
            val columnIndex = cursor.getColumnIndex(columnName)
            return EventParam(
                    name = columnName,
                    value = SqlValue.LongOrNull(if (cursor.isNull(columnIndex)) null else cursor.getLong(columnIndex))
            )
        }

        private fun getDoubleOrNull(cursor: Cursor, columnName: String): EventParam {
            val columnIndex = cursor.getColumnIndex(columnName)
            return EventParam(
                    name = columnName,
                    value = SqlValue.DoubleOrNull(if (cursor.isNull(columnIndex)) null else cursor.getDouble(columnIndex))
            )
        }

        private fun getStringOrNull(cursor: Cursor, columnName: String): EventParam {
            val columnIndex = cursor.getColumnIndex(columnName)
            return EventParam(
                    name = columnName,
                    value = SqlValue.StringOrNull(if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex))
            )
        }
    }
}
