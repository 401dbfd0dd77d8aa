/*
 * Pairs a key with any value and serializes both into a JSONObject under "key" and "value".
 */
package com.eltenix.analytics.internal.domain.events.abTests

import org.json.JSONException
import org.json.JSONObject

data class Comparison(val key: String, val value: Any) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        accumulate("key", key)
        accumulate("value", value)
    }
}
