/*
 * Wraps a mutable list of experiment ids and renders it as a JSON string of the form
 * {"suitableExperiments":[...]}.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class SuitableExperiments(
    var suitableExperiments: MutableList<Long>
) {
    fun getJson(): String {
        try {
            val array = JSONArray()
            val obj = JSONObject()
            for (exp in suitableExperiments) {
                array.put(exp)
            }
            obj.accumulate("suitableExperiments", array)
            return obj.toString()
        } catch (e: JSONException) {
            Logger.error("suitableExperiments", e)
            return "{}"
        }
    }
}
