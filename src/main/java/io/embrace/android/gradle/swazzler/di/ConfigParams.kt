/*
 * Carries an optional symbol store host URL into the provider's Config.
 */
package io.embrace.android.gradle.swazzler.di

internal data class ConfigParams(
    val symbolStoreHostUrl: String? = null
) : DependencyInjectionParams
