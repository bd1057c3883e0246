/*
 * Gradle action that fills an NdkUploadTask's inputs for one application variant from the embrace
 * extension and that variant's settings. Most values are wired as providers, so directory
 * creation, the mapping path and the architecture files are computed when the task's properties
 * are read.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.ApplicationVariant

import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper

import org.gradle.api.Action

/**
 * Provides configuration of NDK upload task.
 */
internal class NdkUploadTaskProviderConfigurer(
    val registration: NdkUploadTaskRegistration,
    val variant: ApplicationVariant,
) : Action<NdkUploadTask> {
    override fun execute(ndkUploadTask: NdkUploadTask) {
        val apiToken = registration.embraceExtensionInternal.apiToken
        ndkUploadTask.apiToken.set(apiToken)
        // The variant's appId, buildId and generated resources path come from these per-variant
        // settings.
        val variantExtension = registration.embraceExtensionInternal.variants.getByName(variant.name)

        ndkUploadTask.appId.set(variantExtension.appId)
        ndkUploadTask.buildId.set(variantExtension.buildId)
        // EnsureDirectoryTransformer creates the folder as a side effect when the value is
        // resolved.
        ndkUploadTask.generatedEmbraceResourcesDirectory.set(
            variantExtension.embraceBuildGeneratedResourcesPath.map(
                EnsureDirectoryTransformer
            )
        )
        ndkUploadTask.urlSymbolUpload.set(
            registration.embraceExtensionInternal.symbolStoreHostUrl
        )
        ndkUploadTask.unitySymbolsDir.set(registration.embraceExtensionInternal.unitySymbolsDir)
        ndkUploadTask.ndkEnabled.set(registration.embraceExtensionInternal.ndkEnabled)

        // A mapping folder of paid/release resolves to outputs/embrace/native/mapping/paid/release
        // under the build directory.
        ndkUploadTask.deobfuscatedFilesDirPath.set(
            registration.project.layout.buildDirectory.dir(registration.getMappingFileFolder().map(MappingPathTransformer))
        )

        // Passes this configurer so ArchitectureTypeTransformer can reach the registration and the
        // variant.
        ndkUploadTask.setArchitectureFilesForNative(
            with(GradleCompatibilityHelper) { registration.project.fileCollectionFrom(
                registration.embraceExtensionInternal.projectType.map(
                    ArchitectureTypeTransformer(this@NdkUploadTaskProviderConfigurer)
                )
            ) }
        )
    }
}
