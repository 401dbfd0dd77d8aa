/*
 * Models a currency accrual event with code "ca", where bought and earned map each source to
 * per-resource amounts. getJson writes level, timestamp and sessionId and adds a bought or earned
 * object only for a non-null, non-empty map, converting each inner map with the getJson extension.
 * toString mirrors this as indented text via prepareString.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.getJson
import org.json.JSONObject

internal data class CurrencyAccrual(
    val level: Int,
    val bought: Map<String, Map<String, Long>>? = null,
    val earned: Map<String, Map<String, Long>>? = null,
    val sessionId: Long
) : IEncodable {

    override val code: String = "ca"
    /**
     * Declared as var, so it can be reassigned after construction; it is not part of equals or
     * hashCode.
     */
    var timestamp: Long = System.currentTimeMillis()

    override fun getJson(): String {
        return JSONObject().apply {
            accumulate("code", code)
            accumulate("timestamp", timestamp)
            accumulate("level", level)
            // Null and empty maps are treated alike: neither produces a bought key, and the same
            // holds for earned below.
            bought?.let {
                if (it.isNotEmpty()) {
                    val boughtObject = JSONObject()
                    bought.forEach { (source, value) ->
                        boughtObject.accumulate(source, value.getJson())
                    }
                    accumulate("bought", boughtObject)
                }
            }
            earned?.let {
                if (it.isNotEmpty()) {
                    val earnedObject = JSONObject()
                    earned.forEach { (source, value) ->
                        earnedObject.accumulate(source, value.getJson())
                    }
                    accumulate("earned", earnedObject)
                }
            }
            accumulate("sessionId", sessionId)
        }.toString()
    }

    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("\n\t code: " + code + "\n")
        buffer.append("\t timestamp: " + timestamp + "\n")
        buffer.append("\t level: " + level + "\n")
        buffer.append("\t sessionId: " + sessionId + "\n")
        if (bought != null && bought.isNotEmpty()) {
            buffer.append("\t bought: \n")
            prepareString(bought, buffer)
        }
        if (earned != null && earned.isNotEmpty()) {
            buffer.append("\t earned: \n")
            prepareString(earned, buffer)
        }
        return buffer.toString()
    }

    /**
     * For {"shop" to {"gold" to 10}} this appends a source: shop line, a resources: line and one
     * tab-indented resource: gold amount: 10 line.
     */
    private fun prepareString(
        map: Map<String, Map<String, Long>>,
        buffer: StringBuffer
    ) {
        map.forEach {
            buffer.append("\t\tsource: ${it.key} \n\t\tresources:\n")
            it.value.forEach { data ->
                buffer.append("\t\t\tresource: ${data.key} amount: ${data.value} \n")
            }
        }
    }
}
