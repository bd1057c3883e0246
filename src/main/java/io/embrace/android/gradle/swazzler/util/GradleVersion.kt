/*
 * Wraps Gradle's own version type so the plugin can compare the running Gradle against fixed
 * thresholds through isAtLeast and isBelow.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * The running Gradle version, compared against the versions the plugin adapts to.
 */
class GradleVersion private constructor(val version: org.gradle.util.GradleVersion) {

    companion object {
        val GRADLE_5_3 = of("5.3")
        val GRADLE_5_5 = of("5.5")
        val GRADLE_5_6 = of("5.6")
        val GRADLE_6_1 = of("6.1")
        val GRADLE_6_2 = of("6.2")
        val GRADLE_6_5 = of("6.5")
        val GRADLE_6_6 = of("6.6")
        val GRADLE_7_4 = of("7.4")
        val GRADLE_8_0 = of("8.0")

        private fun of(version: String) = GradleVersion(org.gradle.util.GradleVersion.version(version))

        /**
         * baseVersion drops qualifiers, so 8.0-rc-1 counts as 8.0 and meets GRADLE_8_0.
         */
        private fun current() = org.gradle.util.GradleVersion.current().baseVersion

        fun isAtLeast(version: GradleVersion): Boolean = current() >= version.version

        fun isBelow(version: GradleVersion): Boolean = current() < version.version
    }
}
