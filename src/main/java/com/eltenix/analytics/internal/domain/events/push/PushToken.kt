/*
 * Describes a push token and whether pushes are allowed as an event, rendered as a JSON string
 * through the json getter and as tab-indented lines through toString. Unlike the opened and
 * received events, toString always writes sessionId, printing null when it is absent.
 */
package com.eltenix.analytics.internal.domain.events.push

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONObject

internal data class PushToken(
    override val code: String = "pt",
    val timestamp: Long = System.currentTimeMillis(),
    val sessionId: Long?,
    val token: String,
    val isAllowed: Boolean
) : IEncodable {

    override val json: String
        get() = JSONObject().apply {
            accumulate("code", "pt")
            accumulate("timestamp", timestamp)
            accumulate("sessionId", sessionId)
            accumulate("token", token)
            accumulate("isAllowed", isAllowed)
        }.toString()

    override fun toString(): String {
        // Output starts with a newline and ends each field line with one.
        return buildString {
            append("\n\t code: ").append(code).append("\n")
            append("\t timestamp: ").append(timestamp).append("\n")
            append("\t sessionId: ").append(sessionId).append("\n")
            append("\t token: ").append(token).append("\n")
            append("\t isAllowed: ").append(isAllowed).append("\n")
        }
    }

}
