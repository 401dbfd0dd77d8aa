/*
 * Converts a report package between its in-memory form and a JSON object. encode writes the
 * fields, leaves out absent optional values and parses every stored event string into a nested
 * object. decode reads each field separately, logs any failure and substitutes a default, so one
 * bad field never stops the package from being built.
 */
package com.eltenix.analytics.internal.domain.events.reports

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Throws when an event string is not the text of a JSON object, because each one is parsed with
 * the JSONObject constructor.
 */
@Throws(JSONException::class)
internal fun Package.encode(): JSONObject {

    val jsonObject = JSONObject()

    jsonObject.accumulate("language", language)

    if (appVersion != null) {
        jsonObject.accumulate("appVersion", appVersion)
    }

    if (appBuildVersion != null) {
        jsonObject.accumulate("appBuildVersion", appBuildVersion)
    }

    jsonObject.accumulate("sdkVersion", sdkVersion)

    jsonObject.accumulate("sdkCodeVersion", sdkCodeVersion)

    jsonObject.accumulate("engine", engine)

    // An empty installation source is left out, which decode turns back into an empty string.
    if (installationSource.isNotEmpty()) {
        jsonObject.accumulate("installationSource", installationSource)
    }

    if (bundle != null) {
        jsonObject.accumulate("bundle", bundle)
    }

    // A null events list leaves the key out entirely, while an empty list still writes an empty
    // array.
    events?.let{array ->
        val eventsArray = JSONArray()
        array.forEach{event ->
            eventsArray.put( JSONObject(event))
        }
        jsonObject.accumulate("events", eventsArray)
    }

    return jsonObject
}

internal class Package public constructor(
    var language: String,
    var appVersion: String?,
    var appBuildVersion: String?,
    var sdkVersion: String,
    var sdkCodeVersion: Long,
    var bundle: String?,
    var engine: String?,
    var installationSource: String = "",
    var events: List<String>?
){

    companion object{
        /**
         * Each field has its own try block, so a missing or mistyped value only costs that field:
         * required text falls back to an empty string, optional text to null and sdkCodeVersion to
         * 0, each after logging.
         */
        fun decode(json: JSONObject): Package {

            val language = try {
                json.get("language")  as String
            } catch (e: Exception) {
                Logger.error("", e)
                ""
            }

            val appVersion = try {
                // A missing key makes get throw, and a JSON null is not a String, so both cases
                // end in the catch and yield null.
                json.get("appVersion")  as String?
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }

            val appBuildVersion = try {
                json.get("appBuildVersion")  as String?
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }

            val sdkVersion = try {
                json.get("sdkVersion")  as String
            } catch (e: Exception) {
                Logger.error("", e)
                ""
            }

            val sdkCodeVersion = try {
                json.getLong("sdkCodeVersion")
            } catch (e: Exception) {
                Logger.error("", e)
                0L
            }

            val engine = try {
                // isNull is true for both a missing key and a JSON null, so either gives null
                // without logging; a value of another type lands in the catch.
                if (!json.isNull("engine")) {
                    json.get("engine")  as String
                } else {
                    null
                }
            } catch (e: Exception) {
                Logger.error("", e)
                ""
            }

            //поле может отсутствовать или быть null, тогда берётся пустая строка
            val installationSource = try {
                if (!json.isNull("installationSource")) {
                    json.get("installationSource") as String
                } else {
                    ""
                }
            }catch (e: Exception){
                Logger.error("", e)
                ""
            }

            val bundle = try {
                json.get("bundle")  as String?
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }

            val events = try {
                val jsonArray = json.getJSONArray("events")
                val list = mutableListOf<String>()
                val len = jsonArray.length()
                for (i in 0 until len) {
                    // toString turns an object element back into its JSON text, the same form
                    // encode parses, so events survive a round trip.
                    list.add(jsonArray.get(i).toString())
                }

                list
            } catch (e: Exception) {
                Logger.error("", e)
                null
            }

            return Package(language, appVersion, appBuildVersion, sdkVersion, sdkCodeVersion, bundle, engine,
                installationSource, events)
        }
    }
}
