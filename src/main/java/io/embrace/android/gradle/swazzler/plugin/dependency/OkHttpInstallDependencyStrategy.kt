/*
 * A component metadata rule that adds the Embrace OkHttp module to OkHttp 3 and later. Registrar
 * attaches it to the OkHttp module and passes the Embrace version as the rule's constructor
 * parameter.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import javax.inject.Inject
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * [BaseInstallDependencyStrategy] implementation for Embrace OkHttp module.
 *
 * Supported from OkHttp 3, the first version in the okhttp3 package the hooks target.
 */
internal class OkHttpInstallDependencyStrategy @Inject constructor(embraceDependencyVersion: String) :
    BaseInstallDependencyStrategy() {

    override val embraceDependencyMetadata: EmbraceDependencyMetadata.Okhttp =
        EmbraceDependencyMetadata.Okhttp(embraceDependencyVersion)

    /**
     * Takes the major version from the text before the first dot. "4.9.3" gives 4 and passes,
     * "2.7.5" gives 2 and fails, and a major that does not parse counts as 0.
     */
    override fun isDependencySupported(version: String) =
        (version.substringBefore('.').toIntOrNull() ?: 0) >= 3

    internal companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
            // Gradle creates the rule and injects the params value into its @Inject constructor.
            component.withModule("$OKHTTP3_GROUP_ID:$OKHTTP3_ARTIFACT_ID", OkHttpInstallDependencyStrategy::class.java) {
                it.params(dependencyVersion)
            }
        }
    }
}
