/*
 * Holds a Boolean person property value; value stays mutable after creation.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterBoolean(var value: Boolean) : PeopleParameter()
