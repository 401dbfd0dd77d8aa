/*
 * Bundles per-level, per-session PeopleParameter values and an optional inProgress list into a
 * JSON string under code "pl", plus an indented text form. Unlike the custom event, a missing
 * parameter map is still sent, as an explicit JSON null.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class People(
    val level: Long,
    val sessionId: Long,
    val parameters: Map<String, PeopleParameter>?,
    val inProgress: List<String>?
) : IEncodable{

    override val code: String = "pl"
    /**
     * Captured when built; outside the constructor, so equals and hashCode ignore it.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)

        // Null becomes JSONObject.NULL so the key is always present; a non-null map, even an empty
        // one, goes through jsonForSending.
        if (parameters == null) {
            json.accumulate("parameters", JSONObject.NULL)
        } else {
            json.accumulate("parameters", parameters.jsonForSending())
        }

        if (inProgress != null && inProgress.isNotEmpty()) {
            val jsonArray = JSONArray()
            inProgress.forEach {
                jsonArray.put(it)
            }
            json.accumulate("inProgress", jsonArray)
        }
        return json.toString()
    }

    override fun toString(): String {
        val str = StringBuffer()
        str.append("\n\t code: $code\n")
        str.append("\t timestamp: $timestamp\n")
        str.append("\t level: $level\n")
        str.append("\t sessionId: $sessionId\n")
        parameters?.takeIf { it.isNotEmpty() }?.let { params ->
            str.append("\t parameters: \n")
            str.append(params.map { "\t\tkey: ${it.key} value: ${it.value.getValue()}" }.joinToString(",\n"))
        }
        if (inProgress != null && inProgress.isNotEmpty()) {
            // Starts with a newline because the joined parameter lines end without one.
            str.append("\n\t inProgress: $inProgress\n")
        }
        return str.toString()
    }
}
