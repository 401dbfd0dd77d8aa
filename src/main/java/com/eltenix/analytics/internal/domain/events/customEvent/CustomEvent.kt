/*
 * Represents one named custom event at a given level and session, serialised to a JSON string by
 * getJson and rendered as indented text by toString. Both outputs leave out the parameters and
 * inProgress sections when those are null or empty.
 */
package com.eltenix.analytics.internal.domain.events.customEvent

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

data class CustomEvent(
    val level: Int,
    val sessionId: Long,
    val name: String,
    val parameters: Map<String, Any>? = null,
    val inProgress: List<String>?
) : IEncodable {

    override val code: String = "ce"
    /**
     * Set when the object is built; because it sits outside the constructor, equals and hashCode
     * ignore it and copy() takes a fresh time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("level", level)
        json.accumulate("sessionId", sessionId)
        json.accumulate("name", name)

        // Null or empty parameters drop the key entirely rather than sending an empty object.
        if (parameters != null && parameters.isNotEmpty()) {
            val jsonParams = JSONObject()
            parameters.forEach { (key, value) ->
                jsonParams.accumulate(key, value)
            }
            json.accumulate("parameters", jsonParams)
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
        str.append("\t name: $name\n")

        parameters?.takeIf { it.isNotEmpty() }?.let { params ->
            str.append("\t parameters: \n")
            params.forEach {
                // Entries with an empty key are skipped here only; getJson still writes them.
                if(it.key.isNotEmpty()) {
                    str.append("\t\tparameter key: ${it.key} value: ${it.value} \n")
                }
            }
        }

        if (inProgress != null && inProgress.isNotEmpty()) {
            str.append("\t inProgress: $inProgress\n")
        }
        return str.toString()
    }
}
