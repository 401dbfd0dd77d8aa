/*
 * Gathers audience attributes from three sources (local device data, backend user data and a
 * People object) into mutable nullable fields, then serializes them to a JSONObject with getJson.
 * Each setter overwrites only its own group of fields, so they can be called in any order.
 * updateLifeTime derives lifetime from created, so lifetime stays null until setBackendUserData
 * has supplied a created value.
 */
package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.events.people.People
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.floor

internal class AudienceState {
    private var displayDiagonal: Double? = null
    private var country: String? = null
    private var language: String? = null
    private var source: String? = null
    private var userLevel: Int? = null
    private var people: People? = null
    /**
     * Starts false and is only ever set to true, by setBackendUserData.
     */
    private var payer: Boolean = false
    private var lifetime: Long? = null
    private var created: Long? = null
    private var firstVersion: String? = null
    private var isNewUser: Boolean? = null
    private var payingCapacity: Long? = null
    private var paymentsCount: Long? = null
    private var paymentsSum: Double? = null
    private var sbsPaymentsCount:Long? = null
    private var sbsPaymentsSum:Double? = null
    private var sbsStatus:Long? = null
    private var channel:Long?=null
    private var campaign:Long?=null

    @Throws(JSONException::class)
    fun getJson(): JSONObject = JSONObject().apply {
        // Fields still null are left out of the object, because accumulate with a null value
        // stores nothing; a non-finite displayDiagonal or paymentsSum makes org.json throw
        // JSONException.
        accumulate("displayDiagonal", displayDiagonal)
        accumulate("country", country)
        accumulate("language", language)
        accumulate("source", source)
        accumulate("level", userLevel)
        // Stored under "pl", the same string as AudienceKeys.PL, and only when people has been
        // set.
        people?.also { accumulate("pl", JSONObject(it.getJson())) }
        accumulate("payingUser", payer)
        accumulate("lifetime", lifetime)
        accumulate("created", created)
        accumulate("firstVersion", firstVersion)
        accumulate("newUser", isNewUser)
        accumulate("pCapacity", payingCapacity)
        accumulate("pCount", paymentsCount)
        accumulate("pSum", paymentsSum)
        accumulate("sbsCount",sbsPaymentsCount)
        accumulate("sbsSum",sbsPaymentsSum)
        accumulate("sbsStatus",sbsStatus)
        accumulate("channel",channel)
        accumulate("campaign",campaign)
    }

    fun setAudienceLocalData(audienceLocalData: AudienceLocalData) {
        displayDiagonal = audienceLocalData.displayDiagonal
        country = audienceLocalData.country
        language = audienceLocalData.language
        source = audienceLocalData.source
        userLevel = audienceLocalData.userLevel
    }

    fun setBackendUserData(data: UserData?) {
        // A null argument leaves every backend-derived field unchanged.
        data?.also { userData ->
            userData.created?.toLong()?.also { created = it }
            isNewUser = userData.isNewUser
            firstVersion = userData.firstVersion
            payingCapacity = userData.payingCapacity
            paymentsCount = userData.paymentsCount
            paymentsSum = userData.paymentsSum
            sbsPaymentsCount = userData.sbsPaymentsCount
            sbsPaymentsSum = userData.sbsPaymentsSum
            sbsStatus = userData.sbsStatus
            channel = userData.channel
            campaign = userData.campaign
            // A later call with a zero or null paymentsCount does not turn payer back to false.
            if ((paymentsCount ?: 0L) > 0L) payer = true
        }
    }

    fun setPeopleEventData(peopleLocalData: People) {
        people = peopleLocalData
    }

    fun updateLifeTime() {
        created?.also {
            // Treats created as epoch milliseconds and counts whole days elapsed; for example,
            // 129,600,000 ms elapsed is 1.5 days, which floors to 1.
            lifetime = floor((System.currentTimeMillis() - it) / 86400000.0).toLong()
        }
    }
}
