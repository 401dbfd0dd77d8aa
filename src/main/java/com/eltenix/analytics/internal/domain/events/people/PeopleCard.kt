/*
 * Maps one person's property card to a database row, with the fields stored in the userId, json,
 * changedKeys, updated and cleared columns and the key read from _id. Rows come in through init,
 * which casts each column read from SelectRecords and parses the JSON text. Rows go out through
 * toList, which serialises properties and changedKeys again. updateData merges incoming column
 * values into the same toList snapshot and then reads them back into the fields.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal data class PeopleCard(
    override var idKey: Long = -1,
    var userId: Long = -1,
    var json: String = "",
    var properties: MutableMap<String, PeopleParameter> = mutableMapOf(),
    var changedKeys : MutableList<String> = mutableListOf(),
    var updated : Boolean = false,
    var cleared : Boolean = false
) : DbModel() {

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return getColumnsTypes()
    }

    /**
     * The json column is filled from the properties map, not from the json field, so the written
     * text follows the current map; idKey is not among the written values.
     */
    override fun toList(): List<EventParam> {

        val res = mutableListOf<EventParam>()
        res.add(EventParam(columnUserId, SqlValue.Long(userId)))
        res.add(EventParam(columnPropsJson, SqlValue.String(properties.json())))
        res.add(EventParam(columnChangedKeys, SqlValue.String(changedKeys.json())))
        res.add(EventParam(columnUpdated, SqlValue.Boolean(updated)))
        res.add(EventParam(columnCleared, SqlValue.Boolean(cleared)))
        return res
    }

    override fun updateData(eventParams: List<EventParam>) {
        // Copy changed values onto the current parameters, then read them back into the fields.
        val allParameters = toList()
        // An incoming parameter changes a column only when the names match and the values differ,
        // and names that match no column are ignored. If the same name appears twice with
        // differing values, the later one wins.
        for (parameter in eventParams) {
            val find =
                allParameters.firstOrNull { ap -> ap.name == parameter.name && ap.value != parameter.value }
            if (find != null) find.value = parameter.value
        }

        val obj1 = allParameters.containsName(columnUserId)
        // Each read-back casts to the SqlValue type that toList gave that column, so an incoming
        // value of another type for a known column throws ClassCastException here.
        if (obj1 != null) userId = (obj1.value as SqlValue.Long).aLong
        val obj2 = allParameters.containsName(columnPropsJson)
        if (obj2 != null) json = (obj2.value as SqlValue.String).string
        val obj3 = allParameters.containsName(columnChangedKeys)
        // changedKeys is rebuilt by parsing the JSON array text, so ["age"] gives a one-item list.
        if (obj3 != null) changedKeys = (obj3.value as SqlValue.String).string.getChangedKeys()
        val obj4 = allParameters.containsName(columnUpdated)
        if (obj4 != null) updated = (obj4.value as SqlValue.Boolean).aBoolean
        val obj5 = allParameters.containsName(columnCleared)
        if (obj5 != null) cleared = (obj5.value as SqlValue.Boolean).aBoolean
    }

    companion object {
        private const val columnUserId = "userId"
        private const val columnPropsJson = "json"
        private const val columnChangedKeys = "changedKeys"
        private const val columnUpdated = "updated"
        private const val columnCleared = "cleared"

        /**
         * Lists _id first and then the five data columns with their types; toList writes only the
         * five data columns.
         */
        fun getColumnsTypes(): List<SelectParameter> {
            val res = mutableListOf<SelectParameter>()
            res.add(SelectParameter("_id", ColumnTypeLong))
            res.add(SelectParameter(columnUserId, ColumnTypeLong))
            res.add(SelectParameter(columnPropsJson, ColumnTypeString))
            res.add(SelectParameter(columnChangedKeys, ColumnTypeString))
            res.add(SelectParameter(columnUpdated, ColumnTypeBoolean))
            res.add(SelectParameter(columnCleared, ColumnTypeBoolean))
            return res
        }

        /**
         * Builds a card from one selected row. Each column must hold the SqlValue type listed in
         * getColumnsTypes, or its cast throws ClassCastException. The raw json text is kept in the
         * json field and also parsed into properties, so both start out matching.
         */
        fun init(records: SelectRecords): DbModel {
            val json = (records.getEventValue(columnPropsJson) as SqlValue.String).string
            val keys = (records.getEventValue(columnChangedKeys) as SqlValue.String).string

            val idKey = (records.getEventValue("_id") as SqlValue.Long).aLong
            val userId = (records.getEventValue(columnUserId) as SqlValue.Long).aLong
            val properties = fromJson(json)
            val changedKeys = keys.getChangedKeys()
            val updated = (records.getEventValue(columnUpdated) as SqlValue.Boolean).aBoolean
            val cleared = (records.getEventValue(columnCleared) as SqlValue.Boolean).aBoolean

            return PeopleCard(idKey, userId, json, properties, changedKeys, updated, cleared)
        }
    }
}
