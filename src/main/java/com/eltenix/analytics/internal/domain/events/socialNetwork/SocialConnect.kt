/*
 * Holds a social-network connection analytics event with level, session id, network name and
 * optional in-progress names. It formats the event either as indented text in toString or as a
 * JSON object string in getJson, and both write the fields in the same order.
 */
package com.eltenix.analytics.internal.domain.events.socialNetwork

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

data class SocialConnect(
    val level: Int,
    val sessionId: Long,
    val socialNetwork: String,
    val inProgress: List<String>?
): IEncodable {
    override val code: String = "sc"
    /**
     * Taken at construction and not a constructor parameter, so two events with equal arguments
     * still compare equal even if their timestamps differ.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun toString(): String {
        val buffer: StringBuffer = StringBuffer()
        buffer.append("\n\t code: ${code}\n")
        buffer.append("\t timestamp: ${timestamp}\n")
        buffer.append("\t level: ${level}\n")
        buffer.append("\t sessionId: ${sessionId}\n")
        buffer.append("\t socialNetwork: ${socialNetwork}\n")
        if (inProgress != null && inProgress.isNotEmpty()) {
            buffer.append("\t inProgress: ${inProgress}\n")
        }
        return buffer.toString()
    }

    override fun getJson(): String {
        val obj: JSONObject = org.json.JSONObject()
        obj.accumulate("code", code)
        obj.accumulate("timestamp", timestamp)
        obj.accumulate("level", level)
        obj.accumulate("sessionId", sessionId)
        obj.accumulate("socialNetwork", socialNetwork)
        // A null or empty inProgress is skipped, so no inProgress key appears in the JSON.
        if (inProgress != null && inProgress.isNotEmpty()) {
            val inProgressArray: JSONArray = org.json.JSONArray()
            for (item in inProgress) {
                inProgressArray.put(item)
            }
            obj.accumulate("inProgress", inProgressArray)
        }

        return obj.toString()
    }
}
