/*
 * Describes the arrival of a push notification as an event, rendered as a JSON string through the
 * json getter and as tab-indented lines through toString. Both outputs skip sessionId when it is
 * null.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONObject

internal data class PushReceived(
    override val code: String = "pr",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val pushId: Int
) : IEncodable {

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            if (sessionId != null) accumulate("sessionId", sessionId)
            accumulate("pushId", pushId)
        }.toString()

    override fun toString(): String {
        return buildString {
            append("\n\t code: ").append(code).append("\n")
            append("\t timestamp: ").append(timestamp).append("\n")
            if (sessionId != null) append("\t sessionId: ").append(sessionId).append("\n")
            append("\t pushId: ").append(pushId).append("\n")
        }
    }

}
