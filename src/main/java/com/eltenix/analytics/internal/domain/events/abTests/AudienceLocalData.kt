/*
 * Holds the device and user attributes that AudienceState.setAudienceLocalData copies into its
 * fields.
 */
package com.eltenix.analytics.internal.domain.events.abTests

internal data class AudienceLocalData(
    val displayDiagonal: Double,
    val country: String?=null,
    val language: String?=null,
    val source: String?=null,
    val userLevel: Int
)
