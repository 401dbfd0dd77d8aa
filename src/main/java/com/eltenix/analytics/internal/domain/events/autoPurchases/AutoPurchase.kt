/*
 * Records one automatic purchase event and encodes it as a flat JSON object keyed by field name
 * and tagged with the event code. The timestamp is fixed when the object is built, so encoding it
 * later does not change it. The json getter builds a new string on each read, and toString gives
 * an indented text form with one field per line.
 */
package com.eltenix.analytics.internal.domain.events.autoPurchases

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

internal data class AutoPurchase(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val purchaseToken: String,
    val currencyCode: String,
    val paymentType: Int,
    val inProgress: List<String>?
) : IEncodable {

    /**
     * Declared in the body rather than the constructor, so equals, hashCode and copy ignore it,
     * and a copy gets its own new time.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val code: String = "ap"

    override val json: String
        get() {
            val json = JSONObject().apply {
                accumulate("code", code)
                accumulate("timestamp", timestamp)
                accumulate("sessionId", sessionId)
                accumulate("level", level)
                accumulate("price", price)
                accumulate("orderId", orderId)
                accumulate("productId", productId)
                accumulate("purchaseToken", purchaseToken)
                accumulate("currencyCode", currencyCode)
                accumulate("paymentType", paymentType)
                // A null or empty list leaves the key out entirely, so readers must treat a
                // missing inProgress as no entries.
                inProgress?.let { list ->
                    if (list.isNotEmpty()) {
                        val jsArr = JSONArray()
                        list.forEach { jsArr.put(it) }
                        accumulate("inProgress", jsArr)
                    }
                }
            }
            return json.toString()
        }

    override fun toString() =
         buildString {
            append("\n\t code: $code\n")
            append("\t timestamp: $timestamp\n")
            append("\t level: $level\n")
            append("\t sessionId: $sessionId\n")
            append("\t price: $price\n")
            append("\t orderId: $orderId\n")
            append("\t productId: $productId\n")
            append("\t purchaseToken: $purchaseToken\n")
            append("\t currencyCode: $currencyCode\n")
            append("\t paymentType: $paymentType\n")
            (if (inProgress != null && inProgress.isNotEmpty())
                append("\t inProgress: $inProgress\n")
                else null)
        }
}
