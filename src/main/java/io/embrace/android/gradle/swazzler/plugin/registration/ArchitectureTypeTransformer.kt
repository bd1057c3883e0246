/*
 * Maps the project type to the architecture file providers for the configurer's variant. Only
 * NATIVE projects get a non-empty list, so other project types contribute no architecture files.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import io.embrace.android.gradle.swazzler.util.ProjectType

import java.io.File

import org.gradle.api.Transformer
import org.gradle.api.provider.Provider

/**
 * Lets you transform project type to an architecture type.
 */
internal class ArchitectureTypeTransformer(
    private val configurer: NdkUploadTaskProviderConfigurer
) : Transformer<List<Provider<Array<File>>>, ProjectType> {
    override fun transform(projectType: ProjectType): List<Provider<Array<File>>> {
        return if (projectType == ProjectType.NATIVE) {
            configurer.registration.getArchitecturePaths(
                configurer.variant,
                configurer.registration.project.providers
            )
        } else {
            // UNITY and any other project type end up here.
            emptyList()
        }
    }
}
