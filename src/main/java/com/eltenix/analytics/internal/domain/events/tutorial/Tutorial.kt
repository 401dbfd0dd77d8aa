/*
 * Represents one tutorial progress event with the fixed code "tr", a creation timestamp, level,
 * session id, step and an optional list of in-progress names. toString renders it as indented text
 * and getJson as a JSON string, and both leave out the in-progress list when it is null or empty.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

data class Tutorial(val level: Int, val sessionId: Long, val step: Int, val inProgress: List<String>?) : IEncodable {

    override val code: String = "tr"

    /**
     * Set once when the instance is built. As a body property it is left out of the data class
     * equals and hashCode, and copy gets a new time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun toString(): String {
        return StringBuffer().apply {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t level: $level\n")
            append("\t sessionId: $sessionId\n")
            append("\t step: $step\n")
            if (!inProgress.isNullOrEmpty()) append("\t inProgress: $inProgress\n")
        }.toString()
    }

    override fun getJson(): String {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            accumulate("step", step)
            if (!inProgress.isNullOrEmpty()) {
                val ar = JSONArray()
                for (i in inProgress)
                    ar.put(i)
                accumulate("inProgress", ar)
            }
        }.toString()
    }
}
