/*
 * Stores a tutorial mark (a row id, a user id and a step) as a DbModel. The companion lists the
 * columns, with the id under an empty name, and init rebuilds a mark from selected records by
 * those names. toList hands out only userId and step for writing, and updateData folds incoming
 * params back into those fields.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeInt
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

class TutorialMark(override var idKey: Long = -1, var userId: Long, var step: Int) : DbModel() {

    override val modelColumnsTypes: List<SelectParameter>
        get() = TutorialMark.columnsTypes

    companion object {
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("step", ColumnTypeInt)
            )
        /**
         * Each value is cast to the SqlValue subtype given in columnsTypes, so a record with other
         * types throws ClassCastException.
         */
        fun init(records: SelectRecords): DbModel {
            return TutorialMark(
                (records.getEventValue("") as SqlValue.Long).aLong,
                (records.getEventValue("userId") as SqlValue.Long).aLong,
                (records.getEventValue("step") as SqlValue.Int).anInt
            )
        }
    }

    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("userId", SqlValue.Long(userId)),
            EventParam("step", SqlValue.Int(step))
        )
    }

    /**
     * Changes a fresh toList copy rather than the fields directly. A param replaces the same-named
     * entry when its value differs, names other than userId and step have no effect, and the
     * fields are then read back from that copy.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val myEvent = toList()
        for (param in eventParams) {
            myEvent.firstOrNull {
                it.name == param.name && it.value != param.value
            }?.also {
                it.value = param.value
            }
        }
        myEvent.containsName("userId")?.also {
            userId = (it.value as SqlValue.Long).aLong
        }
        myEvent.containsName("step")?.also {
            step = (it.value as SqlValue.Int).anInt
        }
    }

}
