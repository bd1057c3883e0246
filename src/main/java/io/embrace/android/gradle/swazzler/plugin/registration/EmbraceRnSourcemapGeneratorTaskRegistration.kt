/*
 * For each Android application variant, this class makes the React Native "copy<Variant>BundledJs"
 * task depend on an Embrace sourcemap task, which is registered on demand. execute only attaches a
 * configureEach listener. The sourcemap task itself is created inside a Callable that Gradle
 * evaluates when it resolves that copy task's dependencies. Two checks decide whether anything is
 * registered at that point: the swazzler extension's disable flag and whether a "package<Variant>"
 * task exists. The created task gets its API token, app id, upload URL, build id and file
 * locations from the Embrace extension and RnSourcemapPathFinder.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRnSourcemapGeneratorTask
import io.embrace.android.gradle.swazzler.plugin.task.RnSourcemapPathFinder
import io.embrace.android.gradle.swazzler.plugin.task.registerTask
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import java.util.concurrent.Callable

/**
 * Base task name; it is always passed together with the variant name to isTaskRegistered and
 * registerTask.
 */
private const val SOURCEMAP_GENERATOR_NAME = "embraceRNSourcemapGeneratorFor"
/**
 * Key read from the project's extra properties; any value that is not a Map is treated as absent
 * by the safe cast below.
 */
private const val REACT_PROPERTY = "react"

/**
 * Registers a task that generates a React Native sourcemap for each variant.
 * @param project project the task is registered in; its "react" extra property, if present, is used to locate the files
 * @param swazzlerExtension extension from build file containing the configuration information for the plugin
 * @param embraceExtensionInternal extension holding the Embrace configuration for each variant
 */
class EmbraceRnSourcemapGeneratorTaskRegistration(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val embraceExtensionInternal: EmbraceExtensionInternal
) : Action<ApplicationVariant> {

    private val logger = Logger.newLogger(EmbraceRnSourcemapGeneratorTaskRegistration::class.java)

    override fun execute(variant: ApplicationVariant) {
        logger.debug("About to register ReactNativeBundleRetrieverTask")
        // Stops a second registration when execute runs again for a variant that is already set
        // up.
        if (project.isTaskRegistered(SOURCEMAP_GENERATOR_NAME, variant.name)) {
            logger.debug("Embrace React Native sourcemap generator task found for " +
                "variant ${variant.name} in the task graph. Skipping task registration.")
            return
        }

        logger.debug("EmbraceRNSourcemapGeneratorTask not registered, will attempt to register it")

        // StringUtils.capitalize upper-cases only the first letter, so the variant "freeDebug"
        // gives "copyFreeDebugBundledJs".
        val wantedTaskName = "copy${StringUtils.capitalize(variant.name)}BundledJs"

        logger.debug(
            "Attempting to configure EmbraceRNSourcemapGeneratorTask." +
                " Will iterate over all configured tasks in order to find task=$wantedTaskName"
        )

        // configureEach covers both existing tasks and tasks added later, so the bundle task is
        // found whichever plugin creates it first; the callback runs only as each task is
        // configured.
        project.tasks.configureEach { task ->
            logger.debug("ConfigureEach for task=${task.name}")
            if (task.name == wantedTaskName) {
                configureCopyBundledJsTask(task, variant)
            }
        }
    }

    private fun configureCopyBundledJsTask(task: Task, variant: ApplicationVariant) {
        logger.debug("This task is the one we were looking for. Will attempt to add depends on.")
        // The Callable runs when Gradle resolves this task's dependencies, not now. The flag and
        // the package task lookup therefore see their values at that time, and returning an empty
        // list adds no dependency.
        task.dependsOn(
            Callable<Any> {
                if (swazzlerExtension.disableRNBundleRetriever.get()) {
                    logger.info(
                        "React Native bundle retriever task is disabled by " +
                            "Embrace config for variant ${variant.name}."
                    )
                    return@Callable listOf<TaskProvider<out Task>>()
                } else {
                    logger.info(
                        "React Native bundle retriever task is enabled for " +
                            "variant ${variant.name}."
                    )
                }

                logger.debug(
                    "Our Callable object has been called. We will " +
                        "try to build the task we want to depend on."
                )
                val packageTaskName = "package${StringUtils.capitalize(variant.name)}"
                logger.debug("Will try to get task provider for task=$packageTaskName")
                // A null result means this variant has no packaging task, so the sourcemap task is
                // never registered for it.
                val packageTaskProvider = project.tryGetTaskProvider(packageTaskName)

                if (packageTaskProvider != null) {
                    logger.debug("TaskProvider for task=$packageTaskName successfully found")
                    // The task is registered from inside the Callable, and the returned provider
                    // becomes the dependency.
                    val provider = project.createRnSourcemapGeneratorTaskProvider(variant)
                    logger.info("Successfully registered Gradle task: $SOURCEMAP_GENERATOR_NAME")
                    logger.debug("Successfully added EmbraceRNSourcemapGeneratorTask as a dependency of task=${task.name}")
                    return@Callable provider
                } else {
                    logger.debug("TaskProvider for task=$packageTaskName was not found")
                    return@Callable listOf<TaskProvider<out Task>>()
                }
            }
        )
    }

    private fun Project.createRnSourcemapGeneratorTaskProvider(variant: ApplicationVariant): TaskProvider<EmbraceRnSourcemapGeneratorTask> {
        return registerTask(
            SOURCEMAP_GENERATOR_NAME,
            EmbraceRnSourcemapGeneratorTask::class.java,
            variant,
            embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData,
        ) { rnTask ->
            rnTask.apiToken.set(embraceExtensionInternal.apiToken)
            val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
            rnTask.appId.set(variantExtension.appId)
            // Joins the host URL and the endpoint path lazily by plain string concatenation, so
            // neither value is read until the property is queried and no separator is added
            // between them.
            rnTask.urlSymbolUpload.set(embraceExtensionInternal.symbolStoreHostUrl.map { url -> url + EmbraceEndpoint.SOURCE_MAP.url })
            rnTask.buildId.set(variantExtension.buildId)

            // If "react" is missing or is not a map, the finder is given null.
            val reactExtension = project.extensions.extraProperties.properties[REACT_PROPERTY] as? Map<*, *>
            val sourcemapFinder = RnSourcemapPathFinder(reactExtension)

            // The bundle path is resolved against the project directory; if that file is not on
            // disk, the property ends up with no value.
            rnTask.bundleFileProperty.set(
                project
                    .layout
                    .projectDirectory
                    .file(
                        sourcemapFinder.getBundleFile(
                            variant.name,
                            project.tasks,
                            project.providers,
                            project.objects
                        )
                    )
                    .mapProviderIfFileExists()
            )

            val buildDirectory = project.layout.buildDirectory
            // Both sourcemap candidates are resolved under the build directory, and only the React
            // Native one depends on the variant's dirName.
            val sourceMapFileProvider = buildDirectory.file(sourcemapFinder.getEmbraceSourcemapFile())
            val reactNativeSourceMapFileProvider = buildDirectory.file(sourcemapFinder.getReactNativeSourcemapFile(variant.dirName))

            // Prefers the Embrace sourcemap and falls back to the React Native sourcemap for this
            // variant; if neither file exists, the input has no value.
            rnTask.sourceMapInputFileProperty.set(
                GradleCompatibilityHelper.orElse(
                    sourceMapFileProvider.mapProviderIfFileExists(),
                    reactNativeSourceMapFileProvider.mapProviderIfFileExists(),
                    project.providers
                )
            )

            // Unlike the inputs above, this JSON output location is not filtered by existence,
            // because the task is expected to write it.
            rnTask.sourceMapJsonFileProperty.set(
                project.layout.buildDirectory.file(
                    sourcemapFinder.getSourceMapJson(
                        AndroidCompactedVariantData.from(variant)
                    )
                )
            )
        }
    }

    // Resolves to no value when the file does not exist on disk.
    private fun Provider<RegularFile>.mapProviderIfFileExists() = GradleCompatibilityHelper.map(this, project.providers) {
        // The existence test is on the resolved File, so it reflects the disk state when the
        // mapping function runs.
        if (it.asFile.exists()) it else null
    }
}
