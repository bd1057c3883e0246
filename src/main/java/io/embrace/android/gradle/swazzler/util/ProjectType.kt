package io.embrace.android.gradle.swazzler.util

/**
 * The kind of app being built, as far as native symbols are concerned.
 */
enum class ProjectType {
    /**
     * OTHER: the app names no native build file and no Unity symbols were found.
     */
    NATIVE, UNITY, OTHER
}
