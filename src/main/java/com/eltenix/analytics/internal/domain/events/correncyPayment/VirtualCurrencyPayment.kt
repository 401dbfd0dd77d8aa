/*
 * Models a virtual-currency payment as an analytics event with code "vp", stamped with its
 * creation time. getJson builds a flat JSON object from the fields, passing the price map to
 * addToJson and leaving out inProgress when it is null or empty. toString renders the same fields
 * as indented, newline-separated log text.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.addToJson
import org.json.JSONArray
import org.json.JSONObject

internal data class VirtualCurrencyPayment(
    val level: Int,
    val sessionId: Long,
    val purchaseAmount: Long,
    val purchasePrice: Map<String, Long>,
    val purchaseType: String,
    val purchaseId: String,
    val inProgress: List<String>?
) : IEncodable {

    override val code = "vp"
    /**
     * Set once at construction outside the constructor, so it is excluded from data-class equals
     * and hashCode, and copy() yields a fresh timestamp.
     */
    val timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            accumulate("sessionId", sessionId)
            accumulate("purchaseAmount", purchaseAmount)
            addToJson("purchasePrice", this@VirtualCurrencyPayment.purchasePrice, this)
            accumulate("purchaseType", purchaseType)
            accumulate("purchaseId", purchaseId)
            // Null and empty lists both omit the inProgress key; listOf("a", "b") is copied item
            // by item into a JSONArray.
            inProgress?.let {
                if (inProgress.isNotEmpty()) {
                    val array = JSONArray()
                    it.forEach { item: String ->
                        array.put(item)
                    }
                    accumulate("inProgress", array)
                }
            }
        }.toString()
    }

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: " + this.code + "\n")
        buffer.append("\t timestamp: " + this.timestamp + "\n")
        buffer.append("\t level: " + this.level + "\n")
        buffer.append("\t sessionId: " + this.sessionId + "\n")
        buffer.append("\t purchaseAmount: " + this.purchaseAmount + "\n")
        // An empty price map prints nothing; {"gold" to 5} adds a header plus the line parameter
        // key: gold value: 5.
        if (purchasePrice.isNotEmpty()) {
            buffer.append("\t purchasePrice: " + "\n")
            purchasePrice.forEach { (key, value) ->
                buffer.append("\t\t parameter key: $key value: $value" + "\n")
            }
        }
        buffer.append("\t purchaseType: " + this.purchaseType + "\n")
        buffer.append("\t purchaseId: " + this.purchaseId + "\n")
        if (inProgress != null && inProgress.isNotEmpty()) {
            buffer.append("\t inProgress: " + this.inProgress + "\n")
        }
        return buffer.toString()
    }
}
