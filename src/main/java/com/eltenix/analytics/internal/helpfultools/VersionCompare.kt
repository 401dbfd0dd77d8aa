/*
 * Compares dotted version strings, returning a negative, zero or positive Int, or null when a part
 * cannot be read. compare pads the shorter dot-split list with "0" parts, then
 * compareVersionArrays walks the parts in pairs. It splits each differing pair into digits and
 * other characters with prepareNumAndLetters. The digits decide first, then the lowercased
 * letters, evened out by addZerosIfNeeded.
 */
package com.eltenix.analytics.internal.helpfultools

import kotlin.math.abs

class VersionCompare {

    companion object {

        // Pads the shorter string with '0' so both have the same length
        private fun String.addZerosIfNeeded(b: String): Pair<String, String> {
            val a = this
            val diff = a.length - b.length
            if (diff != 0) {
                var dif = ""
                for (i in 0 until abs(diff)) {
                    dif += "0"
                }
                if (diff > 0) {
                    return Pair(a, b + dif)
                } else {
                    return Pair(a + dif, b)
                }
            } else {
                return Pair(a, b)
            }
        }

        /**
         * Returns the result of the first pair of parts whose strings differ, unless they differ
         * only in letter case. A part with no digits yields null, and at equal numbers a part
         * without letters sorts first, so "2" is below "2b".
         */
        private fun MutableList<String>.compareVersionArrays(b: MutableList<String>): Int? {
            val a = this
            a.zip(b).forEach {
                if (it.first != it.second) {
                    it.first.prepareNumAndLetters()?.also { versionA ->
                        it.second.prepareNumAndLetters()?.also { versionB ->
                            if (versionA.first != versionB.first) {
                                return versionA.first.toInt().compareTo(versionB.first.toInt())
                            } else {
                                if (versionA.second != versionB.second) {
                                    if (versionA.second.isEmpty()) return -1
                                    if (versionB.second.isEmpty()) return 1
                                    // Letters compare char by char after padding, so "2a" against
                                    // "2ab" compares "a0" with "ab" and is negative, because '0'
                                    // sorts below letters.
                                    versionA.second.lowercase().addZerosIfNeeded(
                                        versionB.second.lowercase()
                                    ).let { padded -> padded.first.zip(padded.second) }
                                        .forEach { char -> if (char.first != char.second) return char.first.compareTo(char.second) }
                                }
                            }
                        } ?: return null
                    } ?: return null
                }
            }
            return 0
        }

        // Splits a version part into its digits and its other characters
        private fun String.prepareNumAndLetters(): Pair<String, String>? {
            // Digits are gathered from any position, so "1a2" gives ("12", "a"), and a part like
            // "rc" gives null.
            var first = ""
            var second = ""
            for (c in this.indices) {
                if (this[c].isDigit()) {
                    first += this[c]
                } else {
                    second += this[c]
                }
            }
            if (first.isEmpty()) return null
            return Pair(first, second)
        }

        /**
         * Equal strings give 0 at once. "1.2" against "1.2.1" is compared as "1.2.0", so the last
         * pair, "0" against "1", makes the result negative.
         */
        fun compare(first: String, second: String): Int? {
            if (first == second) return 0
            val arrA = first.split('.').toMutableList()
            val arrB = second.split('.').toMutableList()
            val diff = arrA.size - arrB.size
            if (diff == 0) arrA.compareVersionArrays(arrB)?.also { return it } ?: return null
            else {
                val d = mutableListOf<String>()
                for (i in 0 until abs(diff)) {
                    d.add("0")
                }
                if (diff > 0) {
                    arrB.addAll(d)
                    arrA.compareVersionArrays(arrB)?.also { return it } ?: return null
                }
                if (diff < 0) {
                    arrA.addAll(d)
                    arrA.compareVersionArrays(arrB)?.also { return it } ?: return null
                }
            }
            return null
        }
    }

}
