/*
 * Holds a session-start analytics event and renders it in two ways: toString gives an indented
 * multi-line text dump, and getJson builds a JSON object string. Both outputs are tagged with the
 * fixed code and both leave out inProgress when it is null or empty.
 */
package com.eltenix.analytics.internal.domain.events.session

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONObject

data class SessionStart(
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long,
    val level: Int,
    val inProgress: List<String>?
): IEncodable {
    override val code: String = "ss"

    override fun toString(): String {
        var buffer: StringBuffer = StringBuffer()
        buffer.append("\n\t code: ${code}\n")
        buffer.append("\t timestamp: ${timestamp}\n")
        buffer.append("\t sessionId: ${sessionId}\n")
        buffer.append("\t level: ${level}\n")
        if (inProgress != null && inProgress.isNotEmpty()) {
            buffer.append("\t inProgress: ${inProgress}\n")
        }
        return buffer.toString()
    }

    override fun getJson(): String {
        var obj: JSONObject = org.json.JSONObject()
        obj.accumulate("code", code)
        obj.accumulate("timestamp", timestamp)
        obj.accumulate("sessionId", sessionId)
        obj.accumulate("level", level)
        // A null or empty list adds no inProgress key, so listOf("a") yields a one-element array
        // while emptyList() yields none.
        if (inProgress != null && inProgress.isNotEmpty()) {
            val inProgressArray = org.json.JSONArray()
            for (item in inProgress) {
                inProgressArray.put(item)
            }
            obj.accumulate("inProgress", inProgressArray)
        }

        return obj.toString()
    }
}
