/*
 * Holds an experiment id and a group name, written to JSON under the keys id and group and read
 * back from a JSON string with the same keys.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONException
import org.json.JSONObject

data class ExperimentMarker(
    val idKey: Long,
    val group: String
) {
    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.accumulate("id", idKey)
        obj.accumulate("group", group)
        return obj
    }

    companion object {
        /**
         * Gives null for a null source, and logs the error and gives null when the text isn't
         * valid JSON, lacks either key, or has an id that can't be read as a long.
         */
        fun fromJson(source: String?): ExperimentMarker? {
            if (source == null) {
                return null
            }

            return try {
                val obj = JSONObject(source)
                val idKey = obj.getLong("id")
                val group: String = obj.getString("group")
                ExperimentMarker(idKey, group)
            } catch (e: JSONException) {
                Logger.error("EventExperiment", e)
                null
            }
        }
    }
}
