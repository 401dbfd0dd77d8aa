/*
 * Holds a Double person property value; value stays mutable after creation.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterDouble(var value: Double) : PeopleParameter()
