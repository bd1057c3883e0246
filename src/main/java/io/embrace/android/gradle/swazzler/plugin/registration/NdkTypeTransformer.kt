package io.embrace.android.gradle.swazzler.plugin.registration

import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask
import io.embrace.android.gradle.swazzler.util.ProjectType
import org.gradle.api.Transformer

/**
 * Lets you transform a project type to the NDK type of the upload task. A native project without
 * an external native build task has an undefined NDK type.
 */
internal class NdkTypeTransformer(
    private val configurer: NdkUploadTaskConfigurer
) : Transformer<NdkUploadTask.NdkType, ProjectType> {
    /**
     * Every project type other than UNITY and NATIVE maps to UNDEFINED.
     */
    override fun transform(projectType: ProjectType): NdkUploadTask.NdkType = when (projectType) {
        ProjectType.UNITY -> NdkUploadTask.NdkType.UNITY
        // Looks up "externalNativeBuild" plus the capitalized variant name, for example
        // "externalNativeBuildRelease", by name only.
        ProjectType.NATIVE ->
            if (configurer.registration.project.tasks.isTaskRegistered(
                    "externalNativeBuild",
                    configurer.registration.variantExtension.name
                )
            ) NdkUploadTask.NdkType.NATIVE else NdkUploadTask.NdkType.UNDEFINED
        else -> NdkUploadTask.NdkType.UNDEFINED
    }
}
