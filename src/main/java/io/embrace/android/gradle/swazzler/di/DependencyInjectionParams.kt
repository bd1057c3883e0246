package io.embrace.android.gradle.swazzler.di

import java.io.Serializable

/**
 * Serializable so params can be held in Gradle build service parameters.
 */
interface DependencyInjectionParams : Serializable {
}
