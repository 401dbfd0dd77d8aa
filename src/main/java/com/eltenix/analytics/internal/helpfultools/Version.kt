/*
 * Wraps a version string; two instances are equal when their strings match.
 */
package com.eltenix.analytics.internal.helpfultools

data class Version(val version: String)
