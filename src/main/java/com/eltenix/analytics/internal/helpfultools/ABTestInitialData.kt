/*
 * Holds two waiting values and a cache flag; copy builds a separate instance with the same three
 * values.
 */
package com.eltenix.analytics.internal.helpfultools

internal class ABTestInitialData(
    var abConfigWaiting: Double,
    var abGroupWaiting: Double,
    var cacheTestExperiment: Boolean = false
) {
    fun copy() = ABTestInitialData(abConfigWaiting, abGroupWaiting, cacheTestExperiment)
}
