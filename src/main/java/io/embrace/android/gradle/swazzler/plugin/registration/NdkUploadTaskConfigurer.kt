/*
 * Gradle action that wires an NdkUploadTask to the extension. It gates the task with an
 * NdkEnabledSpec built from ndkEnabled, derives ndkType lazily from the project type, and orders
 * the task after whatever NdkUploadTaskDependencies picks.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask

import org.gradle.api.Action
import org.gradle.api.tasks.TaskContainer

/**
 * Lets you configure upload task. Manages NDK type, dependencies and transformers.
 */
internal class NdkUploadTaskConfigurer(
    val registration: NdkUploadTaskRegistration,
    private val taskContainer: TaskContainer
) : Action<NdkUploadTask> {
    override fun execute(ndkUploadTask: NdkUploadTask) {
        registration.logger.debug("Starting to configure NdkUploadTask")
        val ndkIsActive = registration.embraceExtensionInternal.ndkEnabled

        ndkUploadTask.onlyIf(NdkEnabledSpec(ndkIsActive))
        ndkUploadTask.ndkType.set(
            registration.embraceExtensionInternal.projectType.map(NdkTypeTransformer(this))
        )
        // A Callable is passed, so the task lookups run only when Gradle resolves the ordering,
        // not while this action runs.
        ndkUploadTask.mustRunAfter(NdkUploadTaskDependencies(this))
    }
}
