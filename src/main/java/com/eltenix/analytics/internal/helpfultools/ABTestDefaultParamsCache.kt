/*
 * Keeps one in-memory map of A/B test defaults, empty at first; assigning defaults replaces it
 * whole.
 */
package com.eltenix.analytics.internal.helpfultools

internal class ABTestDefaultParamsCache {

    private var savedDefaults: Map<String, Any> = emptyMap()

    var defaults: Map<String, Any>
        get() = savedDefaults
        set(values) {
            savedDefaults = values
        }

}
