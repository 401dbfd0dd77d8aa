/*
 * Records one ad revenue event for a session and turns it into a JSON string under the code adrv.
 * The creation time is taken once, when the object is built, and is written to both the JSON and
 * the text dump. Equality and hashing look only at the constructor values, so two impressions
 * built at different moments compare equal. Optional fields are left out of the text dump when
 * null, and the progress list appears only when it has entries.
 */
package com.eltenix.analytics.internal.domain.events

import org.json.JSONArray
import org.json.JSONObject

data class AdImpression(val sessionId: Long,
                        val network: String,
                        val revenue: Double,
                        val source: String?,
                        val placement: String?,
                        val unit: String?,
                        val inProgress: List<String>?) : IEncodable {
    override val code = "adrv"
    /**
     * Taken when the object is built, not when json is read, so repeated reads give the same
     * timestamp.
     */
    val timestamp: Long = System.currentTimeMillis()
    override val json: String
        get() {
            val json = JSONObject()
            json.accumulate("code", code)
            json.accumulate("timestamp", timestamp)
            json.accumulate("sessionId", sessionId)
            json.accumulate("ad_network", network)
            json.accumulate("revenue", revenue)
            // With org.json, accumulating a null value leaves the key out, so a null source,
            // placement or unit is absent from the output.
            json.accumulate("source", source)
            json.accumulate("placement", placement)
            json.accumulate("ad_unit", unit)
            inProgress?.let {
                if (it.isNotEmpty()) {
                    // An empty list is skipped entirely, so the inProgress key exists only when
                    // there is at least one entry.
                    val jsonArray = JSONArray(Array(it.size){ i -> it[i] }.toList())
                    json.accumulate("inProgress", jsonArray)
                }
            }
            return json.toString()
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdImpression) return false
        if (sessionId != other.sessionId) return false
        if (network != other.network) return false
        // compareTo is used instead of != so that NaN equals NaN and 0.0 differs from -0.0, which
        // matches Double.hashCode below.
        if (revenue.compareTo(other.revenue) != 0) return false
        if (source != other.source) return false
        if (placement != other.placement) return false
        if (unit != other.unit) return false
        if (inProgress != other.inProgress) return false
        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = 31 * result + network.hashCode()
        result = 31 * result + revenue.hashCode()
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (placement?.hashCode() ?: 0)
        result = 31 * result + (unit?.hashCode() ?: 0)
        result = 31 * result + (inProgress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val sb = StringBuffer("\n")
        sb.append("\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t ad_network: $network\n")
        sb.append("\t revenue: $revenue\n")
        if (source != null) sb.append("\t source: $source\n")
        if (placement != null) sb.append("\t placement: $placement\n")
        if (unit != null) sb.append("\t ad_unit: $unit\n")
        if (!inProgress.isNullOrEmpty()) sb.append("\t inProgress: $inProgress\n")
        return sb.toString()
    }
}
