/*
 * Carries a flag saying whether the session at a given level is marked as a cheater, serialised as
 * a flat JSON object under code "ch" and printed as indented text by toString.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

data class CheaterMark(
    val sessionId: Long,
    val level: Int,
    val cheater: Boolean
) : IEncodable{

    override val code: String = "ch"
    /**
     * Set at construction and, being outside the constructor, not part of equals, hashCode or copy
     * arguments.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        val json = JSONObject()
        json.accumulate("code", code)
        json.accumulate("timestamp", timestamp)
        json.accumulate("sessionId", sessionId)
        json.accumulate("level", level)
        json.accumulate("cheater", cheater)

        return json.toString()
    }

    override fun toString(): String {
        val str = StringBuffer()
        str.append("\n\t code: $code\n")
        str.append("\t timestamp: $timestamp\n")
        str.append("\t sessionId: $sessionId\n")
        str.append("\t level: $level\n")
        str.append("\t cheater: $cheater\n")
        return str.toString()
    }

}
