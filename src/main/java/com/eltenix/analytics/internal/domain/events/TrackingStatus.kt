/*
 * Tracking-consent event: stores whether tracking is allowed, stamps its creation time, and
 * renders as JSON or as readable text.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

data class TrackingStatus(
    val trackingAllowed: Boolean,
) : IEncodable {

    override val code = "ts"
    val timestamp = System.currentTimeMillis()

    /**
     * Rebuilt on every read but reuses the stored timestamp, so repeated reads give equal strings.
     */
    override val json: String get() {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("trackingAllowed", trackingAllowed)
        return json.toString()
    }

    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t trackingAllowed: $trackingAllowed\n")
        }.toString()
    }
}
