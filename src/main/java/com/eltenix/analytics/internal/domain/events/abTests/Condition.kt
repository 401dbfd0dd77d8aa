/*
 * Describes one A/B-test condition (an event code, a path of field names, a condition type and a
 * comparison) and turns it into a JSON object whose comparison part comes from
 * Comparison.toJson().
 */
package com.eltenix.analytics.internal.domain.events.abTests

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Condition(
    var eventCode: String = "",
    val searchPath: MutableList<String> = mutableListOf(),
    var conditionsType: ConditionsType,
    var comparison: Comparison,
    var isChecked: Boolean = false
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.accumulate("code", eventCode)
        // Fields are copied in list order, so an empty searchPath still writes an empty array.
        val path = JSONArray()
        for (field in searchPath) {
            path.put(field)
        }
        obj.accumulate("searchPath", path)
        obj.accumulate("conditionsType", conditionsType)
        obj.accumulate("comparison", comparison.toJson())
        return obj
    }
}
