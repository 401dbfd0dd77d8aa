/*
 * Heartbeat event for a session, turned into JSON under the code al along with its creation time.
 * Equality and hashing use only the session id, so two heartbeats from one session compare equal
 * even when their timestamps differ.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

data class Alive(val sessionId: Long) : IEncodable {
    override val code = "al"
    /**
     * Set once when the object is built, so each read of json reports the same time.
     */
    val timestamp: Long = System.currentTimeMillis()
    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("sessionId", sessionId)
            return json.toString()
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Alive) return false
        if (sessionId != other.sessionId) return false
        return true
    }

    override fun hashCode(): Int {
        return sessionId.hashCode()
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t sessionId: $sessionId\n")
        return sb.toString()
    }
}
