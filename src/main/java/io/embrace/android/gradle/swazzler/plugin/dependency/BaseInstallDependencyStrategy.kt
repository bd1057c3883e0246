package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.ComponentMetadataContext
import org.gradle.api.artifacts.ComponentMetadataRule

/**
 * Adds an Embrace module as a dependency of every variant of the library the rule is registered
 * for, when that library's version is supported.
 */
internal abstract class BaseInstallDependencyStrategy : ComponentMetadataRule {

    abstract val embraceDependencyMetadata: EmbraceDependencyMetadata

    abstract fun isDependencySupported(version: String): Boolean

    override fun execute(context: ComponentMetadataContext) {
        val details = context.details
        // An unsupported version gets no added dependency and resolves as published.
        if (!isDependencySupported(details.id.version)) {
            return
        }
        // Every variant of the module, API and runtime alike, gets the dependency.
        details.allVariants { variant ->
            variant.withDependencies { dependencies ->
                dependencies.add(embraceDependencyMetadata.gradleShortNomenclature())
            }
        }
    }
}
