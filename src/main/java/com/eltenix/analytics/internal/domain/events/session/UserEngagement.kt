/*
 * Holds a user-engagement analytics event carrying a session id, level, length and optional
 * in-progress names. It renders the event as an indented text dump via toString or as a JSON
 * object string via getJson, leaving inProgress out of both when it is null or empty.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

data class UserEngagement(
    val sessionId: Long,
    val level: Int,
    val length: Long,
    val inProgress: List<String>?
): IEncodable {
    override val code: String = "ue"
    /**
     * Set when the object is built rather than passed in; as a body property it is excluded from
     * equals, hashCode and copy, and a copy gets its own new time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun toString(): String {
        val buffer: StringBuffer = StringBuffer()
        buffer.append("\n\t code: ${code}\n")
        buffer.append("\t timestamp: ${timestamp}\n")
        buffer.append("\t sessionId: ${sessionId}\n")
        buffer.append("\t level: ${level}\n")
        buffer.append("\t length: ${length}\n")
        if (inProgress != null && inProgress.isNotEmpty()) {
            buffer.append("\t inProgress: ${inProgress}\n")
        }
        return buffer.toString()
    }

    override fun getJson(): String {
        val obj: JSONObject = org.json.JSONObject()
        obj.accumulate("code", code)
        obj.accumulate("timestamp", timestamp)
        obj.accumulate("sessionId", sessionId)
        obj.accumulate("level", level)
        obj.accumulate("length", length)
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
