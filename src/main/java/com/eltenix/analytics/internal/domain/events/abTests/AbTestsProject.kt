/*
 * Stores an A/B test project row (project id, version and user properties kept as a string) as a
 * DbModel. toList exposes the current field values as named EventParams. updateData merges
 * incoming params into that list and then copies the list back into the fields. The companion's
 * init rebuilds an instance from a selected row whose columns getColumnsTypes lists.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.UserProperties
import com.eltenix.analytics.internal.backend.repository.getString
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal data class AbTestsProject(
    override var idKey:Long = -1,
    var projectId:Long = -1,
    var version:Long = 0,
    var userProperties:UserProperties? = null
) : DbModel() {
    /**
     * The column list includes "_id", while toList leaves it out, so the id is read back by init
     * but never written through toList.
     */
    override fun getModelColumnsTypes(): List<SelectParameter> = getColumnsTypes()
    override fun toList(): List<EventParam> = listOf(
        EventParam("projectId", SqlValue.Long(projectId)),
        EventParam("version", SqlValue.Long(version)),
        EventParam("userProperties", SqlValue.StringOrNull(userProperties?.getString()))
    )
    /**
     * Example: with version 2 and input [version=Long(3)], the version entry in kvProcess becomes
     * 3, so version becomes 3 and projectId is reassigned its unchanged value.
     */
    override fun updateData(eventParams: List<EventParam>) {
        val kvProcess = toList()
        eventParams.forEach { f ->
            val kvp = kvProcess.firstOrNull { it.name == f.name && it.value != f.value }
            kvp?.let {
                it.value = f.value
            }
        }
        // The cast throws ClassCastException if an incoming projectId or version param carries a
        // SqlValue kind other than Long.
        containsName(kvProcess, "projectId")?.also { projectId = (it.value as SqlValue.Long).aLong }
        containsName(kvProcess, "version")?.also { version = (it.value as SqlValue.Long).aLong }
        // A null string leaves userProperties as it was rather than clearing it.
        containsName(kvProcess, "userProperties")?.also {
            (it.value as SqlValue.StringOrNull).string?.also { value ->
                userProperties = UserProperties(value)
            }
        }
    }

    companion object {
        fun getColumnsTypes(): List<SelectParameter> = listOf(
            SelectParameter("_id", ColumnTypeLong),
            SelectParameter("projectId", ColumnTypeLong),
            SelectParameter("version", ColumnTypeLong),
            SelectParameter("userProperties", ColumnTypeStringOrNull)
        )

        fun init(records: SelectRecords):DbModel{
            val value = records.getEventValue("_id") as SqlValue.Long
            val projectIdValue = records.getEventValue("projectId") as SqlValue.Long
            val versionValue = records.getEventValue("version") as SqlValue.Long
            val userPropertiesValue = records.getEventValue("userProperties") as SqlValue.StringOrNull
            var userProperties:UserProperties? = null
            // A null column keeps userProperties null; otherwise the stored string is parsed with
            // UserProperties.fromJson.
            userPropertiesValue.string?.also { userProperties = UserProperties.fromJson(it) }
            return AbTestsProject(value.aLong,projectIdValue.aLong,versionValue.aLong,userProperties)
        }
    }
}
