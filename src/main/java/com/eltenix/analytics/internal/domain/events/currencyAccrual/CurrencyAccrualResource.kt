/*
 * Maps one currency accrual record to and from a SQLite row. toList turns every property except
 * idKey into named SqlValue params for writing. The companion's init rebuilds an instance from a
 * row that was selected with the columns from getColumnsTypes. updateData merges incoming params
 * back into the mutable properties. Column names equal the property names, with idKey stored as
 * _id, and that is what lets these three paths line up.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/**
 * idKey and userId default to -1 until set. timestamp defaults to the moment of construction in
 * epoch milliseconds, and init replaces it with the stored value.
 */
internal data class CurrencyAccrualResource(
    override var idKey: Long = -1,
    override var userId: Long = -1,
    val type: DTDAccrualType,
    var name: String,
    var amount: Long,
    var source: String,
    var timestamp: Long = System.currentTimeMillis(),
) : DbModel(), IDeleteByUserId {

    override fun getModelColumnsTypes(): List<SelectParameter<*>> = getColumnsTypes()

    /**
     * Names come from the property references, so renaming a property also renames the column it
     * is written to. idKey is left out, so writing never sets _id.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam(::userId.name, SqlValue.Long(userId)),
        EventParam(::type.name, SqlValue.Long(type.value)),
        EventParam(::name.name, SqlValue.String(name)),
        EventParam(::amount.name, SqlValue.Long(amount)),
        EventParam(::source.name, SqlValue.String(source)),
        EventParam(::timestamp.name, SqlValue.Long(timestamp)),
    )

    /**
     * Merges into a fresh copy from toList, so the properties are untouched until the copy-back
     * steps below. Params whose name is not in that list, such as _id, are ignored. If eventParams
     * holds the same name twice with different values, the later one wins, because it is compared
     * against the already updated value.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val thisParams = toList()
        // Take over every incoming value whose name matches and whose value differs
        eventParams.forEach { eventParam ->
            thisParams.firstOrNull { it.name == eventParam.name && it.value != eventParam.value }
                ?.value = eventParam.value
        }
        // Copies the merged values back. type is a val and is not copied, so an incoming type
        // value has no effect. A value of the other SqlValue kind, such as a String under amount,
        // makes the cast throw ClassCastException.
        thisParams.containsName(::userId.name)?.let {
            this.userId = (it.value as SqlValue.Long).aLong
        }
        thisParams.containsName(::name.name)?.let {
            this.name = (it.value as SqlValue.String).string
        }
        thisParams.containsName(::amount.name)?.let {
            this.amount = (it.value as SqlValue.Long).aLong
        }
        thisParams.containsName(::source.name)?.let {
            this.source = (it.value as SqlValue.String).string
        }
        thisParams.containsName(::timestamp.name)?.let {
            this.timestamp = (it.value as SqlValue.Long).aLong
        }
    }

    override fun toString(): String {
        return "\t\t " +
                "\n\tuserId:$userId" +
                "\n\ttype:$type" +
                "\n\tname:$name" +
                "\n\tamount:$amount" +
                "\n\tsource:$source"
    }

    /**
     * Compares every constructor property, including idKey. An unsaved instance with idKey -1 and
     * its stored copy with a real _id are therefore not equal, even when all other fields match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CurrencyAccrualResource) return false
        if (idKey != other.idKey) return false
        if (userId != other.userId) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (amount != other.amount) return false
        if (source != other.source) return false
        if (timestamp != other.timestamp) return false
        return true
    }

    /**
     * Combines the same fields as equals in the same order, multiplying the running result by 31
     * at each step. Instances that are equal under equals therefore get equal hashes.
     */
    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + amount.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    companion object {
        /**
         * Reads each column by its stored name and casts it to the expected SqlValue kind, and a
         * value of another kind makes the cast throw. The row must have been selected with the
         * columns from getColumnsTypes. The stored type number is turned back into a
         * DTDAccrualType through getAccrualType.
         */
        fun init(records: SelectRecords): DbModel {
            val idKey = (records.getEventValue("_id") as SqlValue.Long).aLong
            val userId = (records.getEventValue("userId") as SqlValue.Long).aLong
            val type = (records.getEventValue("type") as SqlValue.Long).aLong.getAccrualType()
            val name = (records.getEventValue("name") as SqlValue.String).string
            val amount = (records.getEventValue("amount") as SqlValue.Long).aLong
            val source = (records.getEventValue("source") as SqlValue.String).string
            val timestamp = (records.getEventValue("timestamp") as SqlValue.Long).aLong
            return CurrencyAccrualResource(
                idKey = idKey,
                userId = userId,
                type = type,
                name = name,
                amount = amount,
                source = source,
                timestamp = timestamp,
            )
        }

        /**
         * Lists _id plus the six columns written by toList. The Long and String column types match
         * the SqlValue kinds that init casts to.
         */
        fun getColumnsTypes(): List<SelectParameter<*>> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("type", ColumnTypeLong),
            SelectParameter("name", ColumnTypeString),
            SelectParameter("amount", ColumnTypeLong),
            SelectParameter("source", ColumnTypeString),
            SelectParameter("timestamp", ColumnTypeLong),
        )
    }
}
