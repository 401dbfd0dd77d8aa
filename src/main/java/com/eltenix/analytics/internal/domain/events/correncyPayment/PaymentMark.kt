/*
 * Stores a payment's order id against a project as one database row. init rebuilds an instance
 * from a selected row by casting each column to the SqlValue kind listed in columnsTypes. toList
 * supplies the values to write, leaving out _id. updateData merges incoming parameters back into
 * the two mutable fields. columnsTypes, init and toList must keep the same column names and value
 * kinds.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

data class PaymentMark(
    override var idKey: Long = -1,
    var projectId: Long,
    var orderId: String,
) : DbModel() {

    companion object {
        /**
         * This is a getter, so each access builds a new list, and a caller can change it without
         * affecting later reads.
         */
        val columnsTypes
            get() = mutableListOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("projectId", ColumnTypeLong),
                SelectParameter("orderId", ColumnTypeString)
            )


        /**
         * Throws ClassCastException if a column comes back as a different SqlValue kind than
         * columnsTypes declares.
         */
        fun init(records: SelectRecords): DbModel {
            val idKey = (records.getEventValue("_id") as SqlValue.Long).aLong
            val projectId = (records.getEventValue("projectId") as SqlValue.Long).aLong
            val orderId = (records.getEventValue("orderId") as SqlValue.String).string

            return PaymentMark(
                idKey,
                projectId,
                orderId
            )
        }

    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return columnsTypes
    }

    override fun toList(): MutableList<EventParam> {
        return mutableListOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("orderId", SqlValue.String(orderId))
        )
    }

    override fun updateData(eventParams: MutableList<EventParam>) {
        val list = toList()
        // Incoming names that toList lacks, such as _id, are ignored; with duplicate names the
        // last differing value wins, so orderId "a" then "b" leaves "b".
        eventParams.forEach { eventParam ->
            list.find { it.name == eventParam.name && it.value != eventParam.value }
                ?.apply { this.value = eventParam.value }
        }
        // An incoming projectId that is not a SqlValue.Long throws ClassCastException here, before
        // either field is assigned.
        containsName(list, "projectId")?.let { projectId = (it.value as SqlValue.Long).aLong }
        containsName(list, "orderId")?.let { orderId = (it.value as SqlValue.String).string }
    }
}
