/*
 * Holds a version number of up to three non-negative parts and orders versions part by part. parse
 * builds one from dotted text and returns null instead of throwing when the text is bad.
 */
package com.welterel.areader.android

data class Version(val major: Int, val minor: Int = 0, val patch: Int = 0) : Comparable<Version> {
    companion object {
        fun parse(string: String) : Version? {
            // Each piece becomes a non-negative Int or null, so empty, negative or non-numeric
            // pieces such as in "1..2" or "1.-2" fail.
            val numbers = string.split('.').map { v ->
                try {
                    v.toInt().let {
                        if (it >= 0) it else null
                    }
                } catch (e: NumberFormatException) {
                    null
                }
            }
            if (numbers.any { it == null }) {
                return null
            }
            // Missing parts default to 0, so "2.5" equals Version(2, 5, 0); four or more parts
            // give null.
            return when (numbers.size) {
                1 -> Version(numbers[0] ?: return null)
                2 -> Version(numbers[0] ?: return null, numbers[1] ?: return null)
                3 -> Version(numbers[0] ?: return null, numbers[1] ?: return null, numbers[2] ?: return null)
                else -> null
            }
        }
    }

    override fun compareTo(other: Version): Int {
        // Minor and patch decide only on ties, so 1.10.0 sorts after 1.9.5.
        var result = major.compareTo(other.major)
        if(result == 0) {
            result = minor.compareTo(other.minor)
            if(result == 0) {
                result = patch.compareTo(other.patch)
            }
        }
        return result
    }
}
