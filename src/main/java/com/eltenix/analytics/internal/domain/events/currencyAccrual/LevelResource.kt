/*
 * Maps one named amount with a LevelResourceType to and from a SQLite row. toList writes every
 * property except idKey as named params, and init rebuilds an instance from a row selected with
 * getColumnsTypes. updateData merges incoming params into the properties. Column names equal the
 * property names, with idKey stored as _id.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal data class LevelResource(
    override var idKey: Long = -1,
    override var userId: Long = -1,
    val type: LevelResourceType,
    var name: String,
    var amount: Long,
) : DbModel(), IDeleteByUserId {

    override fun getModelColumnsTypes(): List<SelectParameter<*>> = getColumnsTypes()

    /**
     * type is stored as its enum value, so Spent is written as 2, and init maps that number back
     * with LevelResourceType.fromLong.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam(::userId.name, SqlValue.Long(userId)),
        EventParam(::type.name, SqlValue.Long(type.value)),
        EventParam(::name.name, SqlValue.String(name)),
        EventParam(::amount.name, SqlValue.Long(amount)),
    )

    /**
     * Merges into a fresh toList copy first, and only name and amount are copied back. Incoming
     * userId and type values therefore change nothing, and params with unknown names such as _id
     * are ignored. When the same name appears twice with different values, the later one wins.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val thisParams = toList()
        // Take over every incoming value whose name matches and whose value differs
        eventParams.forEach { eventParam ->
            thisParams.firstOrNull { it.name == eventParam.name && it.value != eventParam.value }
                ?.value = eventParam.value
        }
        // A value of the wrong SqlValue kind, such as a Long under name, makes these casts throw
        // ClassCastException.
        thisParams.containsName(::name.name)?.let {
            this.name = (it.value as SqlValue.String).string
        }
        thisParams.containsName(::amount.name)?.let {
            this.amount = (it.value as SqlValue.Long).aLong
        }
    }

    /**
     * Puts userId, type, name and amount on separate lines. idKey is left out.
     */
    override fun toString(): String {
        return "\t\t " +
                "\n\tuserId:$userId" +
                "\n\ttype:$type" +
                "\n\tname:$name" +
                "\n\tamount:$amount"
    }

    /**
     * Includes idKey, so an instance not yet given a row id (-1) differs from its stored copy.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LevelResource) return false
        if (idKey != other.idKey) return false
        if (userId != other.userId) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (amount != other.amount) return false
        return true
    }

    /**
     * Uses the fields of equals in the same order with the factor 31, which keeps hashes
     * consistent with equals.
     */
    override fun hashCode(): Int {
        var result = idKey.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + amount.hashCode()
        return result
    }

    companion object {

        /**
         * Expects a row selected with getColumnsTypes. fromLong throws NoSuchElementException if
         * the stored type number, for example 5, matches no LevelResourceType.
         */
        fun init(records: SelectRecords): DbModel {
            val idKey = (records.getEventValue("_id") as SqlValue.Long).aLong
            val userId = (records.getEventValue("userId") as SqlValue.Long).aLong
            val type = LevelResourceType.fromLong((records.getEventValue("type") as SqlValue.Long).aLong)
            val name = (records.getEventValue("name") as SqlValue.String).string
            val amount = (records.getEventValue("amount") as SqlValue.Long).aLong
            return LevelResource(
                idKey = idKey,
                userId = userId,
                type = type,
                name = name,
                amount = amount,
            )
        }

        /**
         * Lists _id plus the four columns written by toList, typed to match the casts in init.
         */
        fun getColumnsTypes(): List<SelectParameter<*>> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("userId", ColumnTypeLong),
            SelectParameter("type", ColumnTypeLong),
            SelectParameter("name", ColumnTypeString),
            SelectParameter("amount", ColumnTypeLong),
        )
    }
}
