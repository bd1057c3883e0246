/*
 * Computes on demand which tasks an NDK upload task must run after, using the extension's
 * ndkEnabled flag and project type. For UNITY it looks up three variant-named JNI and native-lib
 * tasks and keeps at most one of them. For NATIVE it keeps the variant's external native build
 * task. Every lookup is logged whether or not it succeeds.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import io.embrace.android.gradle.swazzler.util.ProjectType

import java.util.concurrent.Callable

/**
 * Lets you create dependencies for upload task.
 *
 * 1. Dependencies are created based on project type
 * 2. NDK types: unity, native.
 */
internal class NdkUploadTaskDependencies(
    private val configurer: NdkUploadTaskConfigurer
) : Callable<Any> {
    /**
     * Both ndkEnabled and projectType are read with get() here, so their values are taken when
     * Gradle calls this, not when the object is built.
     */
    override fun call(): Any {
        val ndkUploadTaskDependencies = mutableListOf<Any?>()

        // With NDK disabled nothing is added, and the empty list leaves the upload task without
        // ordering constraints.
        if (configurer.registration.embraceExtensionInternal.ndkEnabled.get()) {
            when (configurer.registration.embraceExtensionInternal.projectType.get()) {
                ProjectType.UNITY -> {
                    configurer.registration.logger.debug("Configuring ndk for unity")

                    // Names are built from the capitalized variant name; a variant named freeDebug
                    // gives mergeFreeDebugJniLibFolders.
                    val mergeJniLibFoldersTaskName = "merge" +
                        configurer.registration.variantExtension.name.capitalize() + "JniLibFolders"
                    val mergeJniLibrariesTask =
                        configurer.registration.project.tryGetTaskProvider(mergeJniLibFoldersTaskName)

                    if (mergeJniLibrariesTask != null) {
                        configurer.registration.logger.debug("task=$mergeJniLibFoldersTaskName successfully found")
                    } else {
                        configurer.registration.logger.debug("task=$mergeJniLibFoldersTaskName not found")
                    }

                    // For freeDebug this is transformNativeLibsWithMergeJniLibsForFreeDebug. It
                    // serves only as a condition and is never added itself.
                    val transformNativeLibsTaskName =
                        "transformNativeLibsWithMergeJniLibsFor" +
                            configurer.registration.variantExtension.name.capitalize()
                    val transformJniLibrariesTask =
                        configurer.registration.project.tryGetTaskProvider(transformNativeLibsTaskName)

                    if (transformJniLibrariesTask != null) {
                        configurer.registration.logger.debug("task=$transformNativeLibsTaskName successfully found")
                    } else {
                        configurer.registration.logger.debug("task=$transformNativeLibsTaskName not found")
                    }

                    // For freeDebug this gives mergeFreeDebugNativeLibs.
                    val mergeNativeLibsTaskName =
                        "merge" + configurer.registration.variantExtension.name.capitalize() + "NativeLibs"
                    val mergeNativeLibsTask = configurer.registration.project.tryGetTaskProvider(mergeNativeLibsTaskName)

                    if (mergeNativeLibsTask != null) {
                        configurer.registration.logger.debug("task=$mergeNativeLibsTaskName successfully found")
                    } else {
                        configurer.registration.logger.debug("task=$mergeNativeLibsTaskName not found")
                    }

                    // The lookups may return null, and only the registered checks decide what is
                    // added. The JNI folders merge task must be registered before either of the
                    // other two is considered.
                    if (mergeJniLibrariesTask.isTaskRegistered()) {
                        configurer.registration.logger.debug("task=${mergeJniLibrariesTask?.name} is registered")

                        if (transformJniLibrariesTask.isTaskRegistered()) {
                            configurer.registration.logger.debug("task=${transformJniLibrariesTask?.name} is registered")
                            configurer.registration.logger.debug("NdkUploadTask must run after mergeJniLibrariesTask")
                            // When the transform task is registered, the JNI folders merge task is
                            // added and mergeNativeLibs is not consulted.
                            ndkUploadTaskDependencies.add(mergeJniLibrariesTask)
                            configurer.registration.logger.debug(
                                "Successfully set NdkUploadTask to run after mergeJniLibrariesTask"
                            )
                        } else if (mergeNativeLibsTask.isTaskRegistered()) {
                            configurer.registration.logger.debug("task=${mergeNativeLibsTask?.name} is registered")
                            configurer.registration.logger.debug("NdkUploadTask must run after mergeNativeLibsTask")
                            // Used when the JNI folders merge task exists but the transform task
                            // does not.
                            ndkUploadTaskDependencies.add(mergeNativeLibsTask)
                            configurer.registration.logger.debug(
                                "Successfully set NdkUploadTask to run after mergeNativeLibsTask"
                            )
                        } else {
                            // Nothing is added in this case.
                            configurer.registration.logger.debug(
                                "Neither task=${transformJniLibrariesTask?.name} and " +
                                    "task=${mergeNativeLibsTask?.name} are registered."
                            )
                        }
                    } else {
                        // Nothing is added here, even if mergeNativeLibs is registered.
                        configurer.registration.logger.debug("task=${mergeJniLibrariesTask?.name} is not registered")
                    }
                }

                ProjectType.NATIVE -> {
                    configurer.registration.logger.debug("Configuring ndk for native")
                    // For a variant named release this looks up externalNativeBuildRelease, the
                    // only candidate for NATIVE projects.
                    val externalNativeBuildTaskName =
                        "externalNativeBuild" + configurer.registration.variantExtension.name.capitalize()

                    val externalNativeBuildTask =
                        configurer.registration.project.tryGetTaskProvider(externalNativeBuildTaskName)

                    if (externalNativeBuildTask != null) {
                        configurer.registration.logger.debug("task=$externalNativeBuildTaskName successfully found")
                    } else {
                        configurer.registration.logger.debug("task=$externalNativeBuildTaskName not found")
                    }

                    if (externalNativeBuildTask.isTaskRegistered()) {
                        configurer.registration.logger.debug("Task=$externalNativeBuildTaskName is registered")
                        configurer.registration.logger.debug("NdkUploadTask must run after externalNativeBuildTask")
                        ndkUploadTaskDependencies.add(externalNativeBuildTask)
                        configurer.registration.logger.debug(
                            "Successfully set NdkUploadTask to run after $externalNativeBuildTaskName"
                        )
                    } else {
                        configurer.registration.logger.debug("task=$externalNativeBuildTaskName is not registered")
                    }
                }

                else -> {
                    // Project types other than UNITY and NATIVE only log and add nothing.
                    configurer.registration.logger.debug(
                        "Failed to configure NDK upload task. Unknown NDK type."
                    )
                }
            }
        }
        // Holds zero or one entry, since UNITY and NATIVE each add at most one task.
        return ndkUploadTaskDependencies
    }
}
