/*
 * Describes a real-money purchase event with code "rp". getJson turns it into a JSON string, and
 * toString gives a tab-indented text form for logs. Every field is fixed at construction,
 * including the timestamp, so repeated getJson calls return the same output.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONArray
import org.json.JSONObject

class RealCurrencyPayment(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val currencyCode: String,
    val inProgress: List<String>?
) : IEncodable {

    override val code: String = "rp"
    /**
     * Set once when the object is created, not when it is encoded, so it holds the construction
     * time in epoch milliseconds.
     */
    val timestamp = System.currentTimeMillis()

    override fun getJson(): String {
        val jsonBase = JSONObject()
        // Each key is new to this object, so accumulate stores a plain value instead of building
        // an array.
        jsonBase.accumulate("code", code)
        jsonBase.accumulate("timestamp", timestamp)
        jsonBase.accumulate("sessionId", sessionId)
        jsonBase.accumulate("level", level)
        jsonBase.accumulate("price", price)
        jsonBase.accumulate("orderId", orderId)
        jsonBase.accumulate("productId", productId)
        jsonBase.accumulate("currencyCode", currencyCode)
        // A null or empty list leaves the inProgress key out entirely rather than writing an empty
        // array.
        if (inProgress != null && inProgress.isNotEmpty()) {
            val jsonArray = JSONArray()
            for (name in inProgress) {
                jsonArray.put(name)
            }
            jsonBase.accumulate("inProgress", jsonArray)
        }
        return jsonBase.toString()
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n")
        sb.append("\t code: ").append(code).append("\n")
        sb.append("\t timestamp: ").append(timestamp).append("\n")
        sb.append("\t level: ").append(level).append("\n")
        sb.append("\t sessionId: ").append(sessionId).append("\n")
        sb.append("\t price: ").append(price).append("\n")
        sb.append("\t orderId: ").append(orderId).append("\n")
        sb.append("\t productId: ").append(productId).append("\n")
        sb.append("\t currencyCode: ").append(currencyCode).append("\n")
        if (inProgress != null && inProgress.isNotEmpty()) {
            // Uses the list's own toString, so a list of a and b prints as [a, b].
            sb.append("\t inProgress: ").append(inProgress).append("\n")
        }
        return sb.toString()
    }
}
