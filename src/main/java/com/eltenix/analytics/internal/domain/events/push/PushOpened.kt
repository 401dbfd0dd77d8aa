/*
 * Describes the opening of a push notification as an event and renders its fields two ways: a JSON
 * string through the json getter and tab-indented lines through toString. Both outputs skip
 * sessionId and button when they are null.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONObject

internal data class PushOpened(
    override val code: String = "po",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val pushId: Int,
    val button: String? = null
) : IEncodable {

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            if (sessionId != null) accumulate("sessionId", sessionId)
            accumulate("pushId", pushId)
            if (button != null) accumulate("button", button)
        }.toString()

    override fun toString(): String {
        return buildString {
            append("\n\t code: ").append(code).append("\n")
            append("\t timestamp: ").append(timestamp).append("\n")
            if (sessionId != null) append("\t sessionId: ").append(sessionId).append("\n")
            append("\t pushId: ").append(pushId).append("\n")
            if (button != null) append("\t button: ").append(button).append("\n")
        }
    }

}
