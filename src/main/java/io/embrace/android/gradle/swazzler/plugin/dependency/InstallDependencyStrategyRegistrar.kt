package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * Registers an install strategy's component metadata rule.
 */
internal interface InstallDependencyStrategyRegistrar {
    /**
     * dependencyVersion is the version of the Embrace module, handed to the rule as its parameter.
     */
    fun register(component: ComponentMetadataHandler, dependencyVersion: String)
}
