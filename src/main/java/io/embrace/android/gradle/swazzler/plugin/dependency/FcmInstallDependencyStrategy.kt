package io.embrace.android.gradle.swazzler.plugin.dependency

import javax.inject.Inject
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * [BaseInstallDependencyStrategy] implementation for Embrace FCM plugin
 *
 * Installs the Embrace FCM instrumentation for apps that use Firebase messaging to handle push notifications.
 * Every version of com.google.firebase:firebase-messaging is supported.
 */
internal class FcmInstallDependencyStrategy @Inject constructor(embraceDependencyVersion: String) :
    BaseInstallDependencyStrategy() {

    override val embraceDependencyMetadata: EmbraceDependencyMetadata.Fcm =
        EmbraceDependencyMetadata.Fcm(embraceDependencyVersion)

    /**
     * No version of firebase-messaging is rejected, so the rule always applies.
     */
    override fun isDependencySupported(version: String) = true

    internal companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
            // The rule fires only for modules matching this group and artefact.
            component.withModule(
                "$FCM_GROUP_ID:$FCM_ARTIFACT_ID",
                FcmInstallDependencyStrategy::class.java
            ) {
                // The core SDK version is handed to the constructor, since Gradle instantiates the
                // rule class itself and injects these params.
                it.params(dependencyVersion)
            }
        }
    }
}
