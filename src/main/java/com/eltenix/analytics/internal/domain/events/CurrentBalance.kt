/*
 * Snapshot of a session's resource balances and level, turned into JSON under the code cb. The
 * timestamp is taken when the object is built and is left out of equality and hashing, which
 * compare only the session, the balance map and the level.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONObject

data class CurrentBalance(val sessionId: Long, val balance: Map<String?, Long>? = null, val level: Int): IEncodable {
    override val code = "cb"
    val timestamp: Long = System.currentTimeMillis()
    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("sessionId", sessionId)
            json.accumulate("level", level)
            // The balance map, which may be null, is passed unchanged to addToJson along with the
            // target object.
            addToJson("balance", balance, json)

            return json.toString()
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CurrentBalance) return false

        if (sessionId != other.sessionId) return false
        if (balance != other.balance) return false
        if (level != other.level) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + (balance?.hashCode() ?: 0)
        result = 31 * result + level.hashCode()
        return result
    }


    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t level: $level\n")
        if (!balance.isNullOrEmpty()) {
            sb.append("\t balance: \n")
            // map is used only for its appending side effect; a null resource key prints as null,
            // for example resource: null amount: 5.
            balance.entries.map {
                sb.append("\t\t")
                    .append("resource: ${it.key} amount: ${it.value} \n")
            }
        }
        return sb.toString()
    }
}
