/*
 * A component metadata rule that adds the Embrace Volley module to every version of the Volley
 * library; Registrar attaches it to that module.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import javax.inject.Inject
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * [BaseInstallDependencyStrategy] implementation for Embrace Volley module. Every version of
 * com.android.volley:volley is supported.
 */
internal class VolleyInstallDependencyStrategy @Inject constructor(embraceDependencyVersion: String) :
    BaseInstallDependencyStrategy() {

    override val embraceDependencyMetadata: EmbraceDependencyMetadata.Volley =
        EmbraceDependencyMetadata.Volley(embraceDependencyVersion)

    override fun isDependencySupported(version: String) = true

    internal companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
            // Gradle builds the rule itself and hands the params value, the Embrace version, to
            // the @Inject constructor; the rule runs only for the Volley module named here.
            component.withModule("$VOLLEY_GROUP_ID:$VOLLEY_ARTIFACT_ID", VolleyInstallDependencyStrategy::class.java) {
                it.params(dependencyVersion)
            }
        }
    }
}
