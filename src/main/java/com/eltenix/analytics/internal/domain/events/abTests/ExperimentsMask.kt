/*
 * Pairs an experiment id with a list of event keys, empty by default; the given list is stored as
 * passed, not copied.
 */
package com.eltenix.analytics.internal.domain.events.abTests

class ExperimentsMask(experimentId: Long, maskEventKeys: MutableList<String> = mutableListOf()) {
    val experimentId: Long

    val maskEventKeys: MutableList<String>

    init {
        this.experimentId = experimentId
        this.maskEventKeys = maskEventKeys
    }
}
