/*
 * Maps an A/B test experiment between an object and a SQLite row. toList flattens the fields into
 * named SqlValue entries, storing parameters and conditions as strings. updateData writes incoming
 * entries over that list and reads every field back from it. The companion's column list and init
 * rebuild an object from selected records, parsing the two string columns as JSON arrays. Column
 * names must match across toList, getColumnsTypes and init, because every lookup is by name.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.Parameter
import com.eltenix.analytics.internal.backend.repository.getConditions
import com.eltenix.analytics.internal.backend.repository.getParameters
import com.eltenix.analytics.internal.backend.repository.json.JsonParser
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeBoolean
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray

/**
 * idKey is filled from the "_id" column in init. It is absent from toList, so updateData never
 * changes it.
 */
class AbTestsExperiment(
    override var idKey: Long = -1,
    var projectId: Long = -1,
    var experimentId: Long = -1,
    var creationDate: Long = 0,
    var updateDate: Long = -1,
    var completionDate: Long = 0,
    var isTesting: Boolean = false,
    var parameters: List<Parameter> = emptyList(),
    var conditions: List<Condition> = emptyList()
) : DbModel() {

    /**
     * Builds a fresh entry list from the current fields, copies in each incoming value whose name
     * matches and whose value differs, then reassigns all fields. For example, with isTesting
     * false and input [("isTesting", Boolean(true))], that entry is replaced and isTesting becomes
     * true. Incoming names not produced by toList have no effect.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val params = toList()
        eventParams.forEach { param ->
            params.firstOrNull { it.name == param.name && it.value != param.value }?.value = param.value
        }
        // Each cast expects the incoming value to have the same SqlValue type that toList
        // produced, and throws ClassCastException otherwise.
        params.containsName("projectId")?.let { projectId = (it.value as SqlValue.Long).aLong }
        params.containsName("experimentId")?.let { experimentId = (it.value as SqlValue.Long).aLong }
        params.containsName("creationDate")?.let { creationDate = (it.value as SqlValue.Long).aLong }
        params.containsName("updateDate")?.let { updateDate = (it.value as SqlValue.Long).aLong }
        params.containsName("completionDate")?.let { completionDate = (it.value as SqlValue.Long).aLong }
        params.containsName("isTesting")?.let { isTesting = (it.value as SqlValue.Boolean).aBoolean }
        // An incoming "parameters" or "conditions" string must be JSON array text, since it is
        // parsed again here.
        params.containsName("parameters")?.let {
            parameters = getAbTestsParameter((it.value as SqlValue.String).string)
        }
        params.containsName("conditions")?.let {
            conditions = getAbTestsCondition((it.value as SqlValue.String).string)
        }
    }

    /**
     * Names here are the column names read by init and getColumnsTypes.
     */
    override fun toList(): List<EventParam> {
        return listOf(
            EventParam("projectId", SqlValue.Long(projectId)),
            EventParam("experimentId", SqlValue.Long(experimentId)),
            EventParam("creationDate", SqlValue.Long(creationDate)),
            EventParam("updateDate", SqlValue.Long(updateDate)),
            EventParam("completionDate", SqlValue.Long(completionDate)),
            EventParam("isTesting", SqlValue.Boolean(isTesting)),
            EventParam("parameters", SqlValue.String(getParameters(parameters))),
            EventParam("conditions", SqlValue.String(getConditions(conditions)))
        )
    }

    override fun getModelColumnsTypes(): List<SelectParameter> {
        return getColumnsTypes()
    }

    companion object {

        /**
         * Unlike toList, this list includes "_id", because init reads the row key from it.
         */
        fun getColumnsTypes(): List<SelectParameter> {
            return listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("projectId", ColumnTypeLong),
                SelectParameter("experimentId", ColumnTypeLong),
                SelectParameter("creationDate", ColumnTypeLong),
                SelectParameter("updateDate", ColumnTypeLong),
                SelectParameter("completionDate", ColumnTypeLong),
                SelectParameter("isTesting", ColumnTypeBoolean),
                SelectParameter("parameters", ColumnTypeString),
                SelectParameter("conditions", ColumnTypeString)
            )
        }

        /**
         * Constructor arguments are positional, so their order must follow the constructor's
         * parameter order. Each cast throws if a column is missing or has another type.
         */
        fun init(records: SelectRecords): DbModel {
            return AbTestsExperiment(
                (records.getEventValue("_id") as SqlValue.Long).aLong,
                (records.getEventValue("projectId") as SqlValue.Long).aLong,
                (records.getEventValue("experimentId") as SqlValue.Long).aLong,
                (records.getEventValue("creationDate") as SqlValue.Long).aLong,
                (records.getEventValue("updateDate") as SqlValue.Long).aLong,
                (records.getEventValue("completionDate") as SqlValue.Long).aLong,
                (records.getEventValue("isTesting") as SqlValue.Boolean).aBoolean,
                getAbTestsParameter((records.getEventValue("parameters") as SqlValue.String).string),
                getAbTestsCondition((records.getEventValue("conditions") as SqlValue.String).string)
            )
        }

        /**
         * JSONArray throws JSONException when the stored text is not a JSON array, so a malformed
         * column fails both init and updateData.
         */
        private fun getAbTestsCondition(conditions: String): List<Condition> =
            JsonParser().parseConditionsParamFromBase(JSONArray(conditions))

        private fun getAbTestsParameter(params: String): List<Parameter> =
            JsonParser().parseExperimentsParam(JSONArray(params))
    }
}
