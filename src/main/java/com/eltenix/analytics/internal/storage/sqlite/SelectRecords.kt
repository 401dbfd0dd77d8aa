/*
 * Wraps one row read from the database as a list of named EventParam values. Callers read a single
 * column with getEventValue or pass the whole row to modelCast. modelCast picks a domain model by
 * table name, and that model's init reads the fields it needs from this same object.
 */
package com.eltenix.analytics.internal.storage.sqlite

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.storage.EventParam

/**
 * Equality, hashing and copy come from the data class and compare the whole parameter list, order
 * included.
 */
data class SelectRecords(val data: List<EventParam>) {

    /**
     * Returns the value of the first parameter whose name equals name exactly, or null when none
     * does; the search is linear in the number of parameters.
     */
    fun getEventValue(name: String): SqlValue? {
        return data.find { it.name == name }?.value
    }

    // Builds the model type stored in the given table from this record
    fun modelCast(tableName: String): DbModel {

        // Each test asks whether the literal contains tableName as a substring, and the first true
        // branch wins. For "users", "projects" does not contain it but "users" does, so User.init
        // runs. For "abTestExperimentsState", the earlier "abTestExperiments" does not contain the
        // longer name, so the row reaches its own branch. A name that no literal contains throws
        // UnsupportedOperationException.
        return when {
            "projects".contains(tableName) -> Project.init(this)
            "users".contains(tableName) -> User.init(this)
            "deviceIdentifiers".contains(tableName) -> DeviceIdentifiers.init(this)
            "events".contains(tableName) -> EventObject.init(this)
            "reports".contains(tableName) -> Report.init(this)
            "currencyAccrualResources".contains(tableName) -> CurrencyAccrualResource.init(this)
            "levelResource".contains(tableName) -> LevelResource.init(this)
            "paymentMarks".contains(tableName) -> PaymentMark.init(this)
            "tutorialMarkEntry".contains(tableName) -> TutorialMark.init(this)
            "peopleCards".contains(tableName) -> PeopleCard.init(this)
            "sdkTools".contains(tableName) -> SdkTools.init(this)
            "elteNixUuid".contains(tableName) -> ElteNixUuid.init(this)
            "subscriptions".contains(tableName) -> SubscriptionInfo.init(this)
            "abTestProject".contains(tableName) -> AbTestsProject.init(this)
            "abTestExperiments".contains(tableName) -> AbTestsExperiment.init(this)
            "abTestExperimentsState".contains(tableName) -> AbTestsExperimentState.init(this)
            "autoPurchasesMarks".contains(tableName) -> AutoPurchasesMark.init(this)
            else -> throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
        }
    }
}
