/*
 * Converts person properties and changed-key lists to and from JSON text. A PeopleParameter map
 * goes out either as one flat object for sending or as an array of one-key objects for storage,
 * and fromJson reads the array form back. getChangedKeys and List<String>.json do the same round
 * trip for plain string arrays.
 */
@file:JvmName("PeopleCardKt")

package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each key appears only once in a map, so accumulate acts like put here. PeopleParameterEmpty
 * becomes JSON null, so age=30 and vip=Empty give {"age":30,"vip":null}. org.json throws
 * JSONException for values it rejects, such as a non-finite Double.
 */
@Throws(JSONException::class)
fun Map<String, PeopleParameter>.jsonForSending(): JSONObject {
    val obj = JSONObject()
    forEach { (key, value) ->
        when (value) {
            is PeopleParameterString -> obj.accumulate(key, value.value)
            is PeopleParameterLong -> obj.accumulate(key, value.value)
            is PeopleParameterBoolean -> obj.accumulate(key, value.value)
            is PeopleParameterDouble -> obj.accumulate(key, value.value)
            is PeopleParameterEmpty -> obj.accumulate(key, JSONObject.NULL)
        }
    }
    return obj
}

/**
 * Writes each entry as its own one-key object in map iteration order, for example
 * [{"age":30},{"vip":null}]. An empty map gives "[]", which fromJson reads back as an empty map.
 */
fun Map<String, PeopleParameter>.json(): String {
    val jsonArray = JSONArray()
    this.forEach { (k, v) ->
        when (v) {
            is PeopleParameterString -> {
                jsonArray.put(JSONObject().accumulate(k, v.value))
            }
            is PeopleParameterLong -> {
                jsonArray.put(JSONObject().accumulate(k, v.value))
            }
            is PeopleParameterBoolean -> {
                jsonArray.put(JSONObject().accumulate(k, v.value))
            }
            is PeopleParameterDouble -> {
                jsonArray.put(JSONObject().accumulate(k, v.value))
            }
            is PeopleParameterEmpty -> {
                jsonArray.put(JSONObject().accumulate(k, JSONObject.NULL))
            }
        }
    }
    return jsonArray.toString()
}

/**
 * Stores value as a PeopleParameterBoolean under key on both paths; value must be a Boolean, or
 * the cast throws ClassCastException.
 */
fun addPeopleParameterCheater(
    key: String,
    value: Any,
    param: MutableMap<String, PeopleParameter>
) {
    if (key == PeopleReservedKeys.Cheater.value) {
        if (!(value as Boolean)) {
            param[key] = PeopleParameterBoolean(false)
        } else {
            param[key] = PeopleParameterBoolean(true)
        }
    } else {
        param[key] = PeopleParameterBoolean(value as Boolean)
    }
}

/**
 * Reads the array form written by json(). Every element must be a JSONObject, and a key repeated
 * in a later element overwrites the earlier entry.
 */
fun fromJson(json: String): MutableMap<String, PeopleParameter> {
    if (json == "" || json == "[]") return mutableMapOf()

    val res = mutableMapOf<String, PeopleParameter>()
    val topArray = JSONArray(json)
    for (i in 0 until topArray.length()) {
        val obj = topArray.get(i) as JSONObject
        obj.keys().forEach { key ->
            when {
                obj.isNull(key) -> res[key] = PeopleParameterEmpty()
                obj.get(key) is Double -> res[key] = PeopleParameterDouble(obj.get(key) as Double)
                obj.get(key) is Long -> res[key] = PeopleParameterLong(obj.get(key) as Long)
                obj.get(key) is Boolean -> addPeopleParameterCheater(
                    key,
                    obj.get(key),
                    res
                )
                obj.get(key) is String -> res[key] = PeopleParameterString(obj.get(key) as String)
                obj.get(key) is Int -> res[key] =
                    PeopleParameterLong((obj.get(key) as Int).toLong())
            }
        }
    }
    return res
}

/**
 * Parses a JSON array of strings such as ["age","vip"], and "" gives an empty list. A non-string
 * element throws ClassCastException, and malformed text throws JSONException.
 */
internal fun String.getChangedKeys(): MutableList<String> {
    if (this == "") return mutableListOf()

    val res = mutableListOf<String>()
    val topArray = JSONArray(this)
    for (i in 0 until topArray.length()) {
        res.add(topArray.get(i) as String)
    }
    return res
}

/**
 * Works as the inverse of getChangedKeys: the list of age and vip becomes the text ["age","vip"],
 * and an empty list becomes "[]".
 */
internal fun List<String>.json(): String {
    val jsonArray = JSONArray()
    this.forEach { v ->
        jsonArray.put(v)
    }
    return jsonArray.toString()
}
