/*
 * Stores an analytics report as a database row and serialises its packages for sending. The row
 * holds userId, uuid and the packages as raw JSON text. init rebuilds a Report from selected
 * records by decoding that text into Package objects. json and getJson1 encode the packages into
 * an object holding a single packages array. updateData merges changed column values into the
 * fields through the same parameter list that toList produces.
 */
package com.eltenix.analytics.internal.domain.events.reports

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.containsName
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeLong
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeString
import com.eltenix.analytics.internal.storage.sqlite.ColumnTypeStringOrNull
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SelectRecords
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Each construction that passes no uuid gets a new random one; init passes the stored value, so a
 * loaded report keeps its identity.
 */
internal class Report(
    id: Long = -1,
    var userId: Long = -1,
    var packagesJson: String? = null,
    val packages: List<Package>,
    var uuid: String = UUID.randomUUID().toString()
) : DbModel(), IEncodable {

    var appKey: String? = null
    var identifiers: Identifiers? = null
    /**
     * Starts at -1 unless a row id is given; init passes the stored _id.
     */
    override var idKey: Long = id

    override val code: String
        get() = ""

    override val json: String
        get() {
            val packagesJSON = JSONArray()
            packages.forEach {
                packagesJSON.put(it.encode())
            }
            val obj = JSONObject()
            obj.accumulate("packages", packagesJSON)
            return obj.toString()
        }

    /**
     * Prepare report making from packages and return to JSON
     *
     * @throws JSONException If a package could not be encoded
     */
    @Throws(JSONException::class)
    fun getJson1(): JSONObject {
        val packagesJSON = JSONArray()
        packages.forEach {
            packagesJSON.put(it.encode())
        }
        val obj = JSONObject()
        obj.accumulate("packages", packagesJSON)
        return obj
    }

    override fun getModelColumnsTypes(): List<SelectParameter> = columnsTypes


    /**
     * The _id column is not written here; it appears only in columnsTypes, for reading.
     */
    override fun toList(): List<EventParam> = listOf(
        EventParam("userId", SqlValue.Long(userId)),
        EventParam("packagesJson", SqlValue.StringOrNull(packagesJson)),
        EventParam("uuid", SqlValue.String(uuid))
    )

    /**
     * Builds a fresh parameter list from the current fields and copies in each incoming value
     * whose name matches and whose value differs. It then writes all three back, and ignores names
     * other than userId, packagesJson and uuid. The casts expect each value to carry the SqlValue
     * type that toList uses for that name.
     */
    override fun updateData(eventParams: List<EventParam>) {

        val params = toList()

        eventParams
            .forEach { eventParam ->
                params
                    .find { it.name == eventParam.name && it.value != eventParam.value }
                    ?.apply { value = eventParam.value }
            }

        params.containsName("userId")?.let {
            userId = (it.value as SqlValue.Long).aLong
        }

        params.containsName("packagesJson")?.let {
            packagesJson = (it.value as SqlValue.StringOrNull).string
        }

        params.containsName("uuid")?.let {
            uuid = (it.value as SqlValue.String).string
        }
    }

    companion object {
        fun init(records: SelectRecords): DbModel {
            val packages = mutableListOf<Package>()
            // A null packagesJson leaves packages empty. Otherwise the text is parsed here, and
            // malformed JSON or a missing packages array throws instead of being logged as in
            // Package.decode.
            val packagesJson = records.getEventValue("packagesJson")

            (packagesJson as SqlValue.StringOrNull).string?.let { packagesJsonStr ->

                val jsonObject = JSONObject(packagesJsonStr)
                jsonObject.getJSONArray("packages").apply {
                    val len = length()
                    for (i in 0 until len) {
                        // Each array element must be a JSON object, or the cast throws.
                        packages.add(Package.decode(get(i) as JSONObject))
                    }
                }
            }

            return Report(
                id = (records.getEventValue("_id") as SqlValue.Long).aLong,
                userId = (records.getEventValue("userId") as SqlValue.Long).aLong,
                packagesJson = packagesJson.string,
                packages = packages,
                uuid = (records.getEventValue("uuid") as SqlValue.String).string
            )
        }

        /**
         * A new list is built on every access; it includes _id, which toList does not write.
         */
        val columnsTypes: List<SelectParameter>
            get() = listOf(
                SelectParameter("_id", ColumnTypeLong),
                SelectParameter("userId", ColumnTypeLong),
                SelectParameter("packagesJson", ColumnTypeStringOrNull),
                SelectParameter("uuid", ColumnTypeString),
            )
    }

}
