/*
 * Stores per-project subscription state as one database row, mainly whether a restore event was
 * already sent. init rebuilds an instance from a selected row using the kinds in columnsTypes.
 * toList supplies the values to write without _id. updateData merges changed parameters back into
 * the fields. idKey defaults to 1 here, and alreadySendRestoreEvent defaults to false.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

class SubscriptionInfo(
    override var idKey: Long = 1,
    var projectId: Long,
    var alreadySendRestoreEvent: Boolean = false
) : DbModel() {
    companion object {

        /**
         * This is a getter, so each access returns a new mutable list that callers may change
         * freely.
         */
        val columnsTypes
            get() = mutableListOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("projectId", ColumnTypeLong),
                SelectParameter("alreadySendRestoreEvent", ColumnTypeBoolean),
            )

        /**
         * The casts need the storage layer to return _id and projectId as SqlValue.Long and
         * alreadySendRestoreEvent as SqlValue.Boolean, or ClassCastException is thrown.
         */
        fun init(records: SelectRecords): DbModel {
            val idKey = (records.getEventValue("_id") as SqlValue.Long).aLong
            val projectId = (records.getEventValue("projectId") as SqlValue.Long).aLong
            val alreadySendRestoreEvent = (records.getEventValue("alreadySendRestoreEvent") as SqlValue.Boolean).aBoolean

            return SubscriptionInfo(idKey, projectId, alreadySendRestoreEvent)
        }

    }
    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    override fun toList(): MutableList<EventParam> {
        return mutableListOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("alreadySendRestoreEvent", SqlValue.Boolean(alreadySendRestoreEvent))
        )
    }

    override fun updateData(eventParams: MutableList<EventParam>) {
        val list = toList()
        // Only entries whose value differs are overwritten; a current false with an incoming
        // alreadySendRestoreEvent of true sets the entry to true, while an incoming _id matches
        // nothing and is dropped.
        eventParams.forEach { eventParam ->
            list.find { it.name == eventParam.name && it.value != eventParam.value }
                ?.apply { this.value = eventParam.value }
        }

        // Both fields are reassigned from the merged list even when nothing changed, which just
        // writes back their current values.
        containsName(list, "projectId")?.let { projectId = (it.value as SqlValue.Long).aLong }
        containsName(list, "alreadySendRestoreEvent")?.let { alreadySendRestoreEvent = (it.value as SqlValue.Boolean).aBoolean }
    }
}
