package com.example.bluetoothtest

/**
 * A release's version from its tag or version name ("v1.2.3", "0.6.0-beta"): numbers compare
 * numerically, and a pre-release sorts before the release it precedes, as in semantic versioning.
 */
data class ReleaseVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    /** The dot-separated identifiers after '-', empty for a release. */
    val preRelease: List<String>,
) : Comparable<ReleaseVersion> {

    override fun compareTo(other: ReleaseVersion): Int {
        compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch }).let { if (it != 0) return it }
        if (preRelease.isEmpty() || other.preRelease.isEmpty()) {
            return other.preRelease.size.coerceAtMost(1) - preRelease.size.coerceAtMost(1)
        }
        for ((mine, theirs) in preRelease.zip(other.preRelease)) {
            val a = mine.toLongOrNull()
            val b = theirs.toLongOrNull()
            // Numeric identifiers sort below alphanumeric ones.
            val order = when {
                a != null && b != null -> a.compareTo(b)
                a != null -> -1
                b != null -> 1
                else -> mine.compareTo(theirs)
            }
            if (order != 0) return order
        }
        return preRelease.size - other.preRelease.size
    }

    override fun toString(): String =
        "$major.$minor.$patch" + if (preRelease.isEmpty()) "" else preRelease.joinToString(".", prefix = "-")

    companion object {
        private val PATTERN = Regex("""^v?(\d{1,9})\.(\d{1,9})(?:\.(\d{1,9}))?(?:-([0-9A-Za-z]+(?:\.[0-9A-Za-z]+)*))?$""")

        /** The version in [tag] (surrounding whitespace and one leading 'v' allowed), or null. */
        fun parse(tag: String): ReleaseVersion? {
            val match = PATTERN.matchEntire(tag.trim()) ?: return null
            val (major, minor, patch, pre) = match.destructured
            return ReleaseVersion(
                major.toInt(),
                minor.toInt(),
                patch.ifEmpty { "0" }.toInt(),
                if (pre.isEmpty()) emptyList() else pre.split('.'),
            )
        }
    }
}
