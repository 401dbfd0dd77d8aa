/*
 * Referral event: holds a session id, optional attribution fields and an in-progress list, stamps
 * its creation time, and renders as a JSON string via getJson or as tab-indented text via
 * toString.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

data class Referral(
    val sessionId: Long,
    val source: String? = null,
    val encryptedSource: String? = null,
    val campaign: String? = null,
    val content: String? = null,
    val medium: String? = null,
    val term: String? = null,
    val inProgress: List<String>? = null,
) : IEncodable {

    override val code = "rf"
    /**
     * Set once from the wall clock at construction. Because it is declared in the body, it is left
     * out of equals, hashCode and copy, so a copy gets a new time.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        // A null field writes no key: accumulate puts the value when the key is absent, and
        // org.json drops keys put with null.
        json.accumulate("source", source)
        json.accumulate("encrypted_source", encryptedSource)
        json.accumulate("campaign", campaign)
        json.accumulate("content", content)
        json.accumulate("medium", medium)
        json.accumulate("term", term)
        // A null or empty list adds no key, so readers see either a non-empty array or nothing.
        if (!inProgress.isNullOrEmpty()) {
            val inProgressJson = JSONArray()
            for (inProgressItem in inProgress) {
                inProgressJson.put(inProgressItem)
            }
            json.accumulate("inProgress", inProgressJson)
        }
        return json.toString()
    }

    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t sessionId: $sessionId\n")
            source?.let { append("\t source: $it\n") }
            encryptedSource?.let { append("\t encrypted_source: $it\n") }
            campaign?.let { append("\t campaign: $it\n") }
            content?.let { append("\t content: $it\n") }
            medium?.let { append("\t medium: $it\n") }
            term?.let { append("\t term: $it\n") }
            // Same rule as the JSON: an empty list prints no line.
            inProgress.takeIf { !it.isNullOrEmpty() }?.let { append("\t inProgress: $inProgress\n") }
        }.toString()
    }
}
