package io.embrace.android.gradle.swazzler.util

/**
 * An Android Gradle Plugin version, compared by its numeric parts ("7.4.2", "7.2.0-beta01").
 */
class AgpVersion(val version: String) : Comparable<AgpVersion> {

    /**
     * The part after '-' is dropped and non-numeric parts count as 0: "7.2.0-beta01" gives [7, 2,
     * 0] and equals "7.2.0".
     */
    private val parts: List<Int> =
        version.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }

    override fun compareTo(other: AgpVersion): Int {
        // Missing trailing parts count as 0, so "7.4" equals "7.4.0".
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val diff = parts.getOrElse(i) { 0 } - other.parts.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }

    override fun toString() = version

    companion object {
        val AGP_4_2_2 = AgpVersion("4.2.2")
        val AGP_7_2_0 = AgpVersion("7.2.0")

        /**
         * Read through reflection: the constant would otherwise be inlined with the version the
         * plugin was compiled against.
         */
        val CURRENT: AgpVersion by lazy {
            // Lazy, so the class is looked up on first use; without the Android Gradle Plugin on
            // the classpath that first use throws.
            AgpVersion(
                Class.forName("com.android.Version")
                    .getField("ANDROID_GRADLE_PLUGIN_VERSION").get(null) as String
            )
        }

        fun isAtLeast(version: AgpVersion) = CURRENT >= version

        fun isBelow(version: AgpVersion) = CURRENT < version
    }
}
