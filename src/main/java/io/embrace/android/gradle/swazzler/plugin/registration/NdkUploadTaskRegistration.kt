/*
 * Wires an NDK symbol upload task into each Android application variant that Gradle hands to this
 * action. For a variant, execute first checks whether the task already exists. If not, it
 * registers NdkUploadTask with lazy architecture-file providers taken from the variant's external
 * native build tasks and a flavor/build-type folder path. Resource merging is made to depend on
 * the task, and the task's generated directory is registered as a resource folder. The task then
 * gets an enabled check and an NDK type derived from the project type. Any failure is logged,
 * recorded in the checkpoints and the Sentry logger, and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.tasks.ExternalNativeBuildTask
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.registerTask
import io.embrace.android.gradle.swazzler.plugin.task.actions.ObjFolderCompatibilityHelper
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.GradleUtils
import io.embrace.android.gradle.swazzler.util.ProjectType
import java.io.File
import java.util.function.BiFunction
import java.util.function.Supplier
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.TaskProvider

internal class NdkUploadTaskRegistration(
    val project: Project,
    private val testCheckpoints: SwazzlerTestCheckPoints
) : Action<ApplicationVariant> {

    val logger = Logger.newLogger(NdkUploadTaskRegistration::class.java)

    private val sentryLoggerExtension =
        project.extensions.getByType(SentryLoggerExtension::class.java)
    private val sentryLogger = sentryLoggerExtension.sentryLogger.get()
    val embraceExtensionInternal: EmbraceExtensionInternal =
        project.extensions.getByType(EmbraceExtensionInternal::class.java)

    /**
     * Assigned at the start of every execute call and read by getMappingFileFolder and the ndkType
     * mapping, so those must not run before execute has set it.
     */
    lateinit var variantExtension: EmbraceExtensionInternal.VariantExtension

    override fun execute(variant: ApplicationVariant) {
        variantExtension = embraceExtensionInternal.variants.getByName(variant.name)

        logger.debug("Starting to execute NdkUploadTaskRegistration for variant=${variantExtension.name}")

        logger.debug("Ndk has been detected.")

        // Returning here keeps a second call for the same variant from registering a duplicate
        // task.
        if (project.isTaskRegistered(
                "ndkUploadTask",
                variantExtension.name
            )
        ) {
            logger.debug(
                "NDK symbols upload task found for variant ${variantExtension.name} " +
                        "in the task graph. Skipping task registration."
            )
            return
        }

        try {
            // Registers the task that generates the NDK resources for this variant.
            val ndkUploadTaskProvider =
                project.registerTask(
                    "ndkUploadTask",
                    NdkUploadTask::class.java,
                    variant,
                    embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData
                ) { task ->
                    //Adds archPaths associated to the target variant
                    val archPaths = getArchitecturePaths(variant, project.providers)
                    // Each entry is still an unresolved provider, so the arch files are computed
                    // only when the task's inputs are queried.
                    archPaths.forEach {
                        task.getArchFiles().add(it)
                    }

                    //Adds mappingFileFolder by variant
                    val mappingFileFolder = getMappingFileFolder()
                    task.getMappingFilesFolders().add(mappingFileFolder)

                    // Both configurers run after the arch and mapping inputs have been added
                    // inside this same configuration block.
                    NdkUploadTaskProviderConfigurer(this, variant).execute(task)
                    NdkUploadTaskConfigurer(this, project.tasks).execute(task)
                }

            // Resource merging depends on the upload task so that the generated Embrace resources
            // exist before they are merged.
            variant.mergeResourcesProvider.configure { it.dependsOn(ndkUploadTaskProvider) }
            logger.debug("Depends on successfully added")

            //Adds generated resFolder to variant
            variant.registerGeneratedResFolders(
                with(GradleCompatibilityHelper) { project.fileCollectionFrom(
                    ndkUploadTaskProvider.flatMap {
                        // Mapping through the task provider keeps the directory lazy and carries
                        // the dependency on the task that produces it.
                        it.generatedEmbraceResourcesDirectory
                    }
                ) }
            )

            val taskContainer = project.tasks
            logger.debug("Will attempt to configure task=${ndkUploadTaskProvider.name}")
            ndkUploadTaskProvider.configure { task ->
                val ndkEnabled = embraceExtensionInternal.ndkEnabled

                // The upload only runs when NDK support is enabled.
                task.onlyIf { ndkEnabled.getOrElse(false) }

                // Project type UNITY yields UNITY. NATIVE yields NATIVE only when an
                // externalNativeBuild task is registered for the variant, and UNDEFINED otherwise.
                task.ndkType.set(
                    embraceExtensionInternal.projectType.map {
                        when (it) {
                            ProjectType.UNITY -> {
                                return@map NdkUploadTask.NdkType.UNITY
                            }

                            ProjectType.NATIVE -> {
                                return@map when {
                                    taskContainer.isTaskRegistered(
                                        "externalNativeBuild",
                                        variantExtension.name
                                    ) -> NdkUploadTask.NdkType.NATIVE
                                    else -> NdkUploadTask.NdkType.UNDEFINED
                                }
                            }
                            else -> Unit
                        }
                        // Reached only for project types other than UNITY and NATIVE, because both
                        // of those branches return from the map lambda directly.
                        logger.debug("Failed to configure NDK upload task. Unknown NDK type.")
                        NdkUploadTask.NdkType.UNDEFINED
                    }
                )
            }
        } catch (e: Exception) {
            logger.error(
                "Error while registering NdkUploadTask for " +
                        "variant=${variantExtension.name}.", e
            )
            testCheckpoints.exception(e)
            //Send unexpected problems to Sentry
            sentryLogger.sendException(e)
            // Rethrowing makes the build fail, after the error has been logged and reported.
            throw e
        }
    }

    fun getArchitecturePaths(
        variant: ApplicationVariant,
        providers: ProviderFactory
    ): List<Provider<Array<File>>> {
        val objFolderCompatibilityHelper =
            ObjFolderCompatibilityHelper(
                Logger.newLogger(ObjFolderCompatibilityHelper::class.java),
                sentryLogger,
                providers
            )

        // Yields one provider per remaining external native build task, and flatMap defers the
        // arch-path transform until that provider is resolved.
        return variant.getExternalProviders().map { nativeBuildTask ->
            nativeBuildTask.flatMap { objFolderCompatibilityHelper.archPathTransformer.transform(it) }
        }
    }

    private fun ApplicationVariant.getExternalProviders(): List<TaskProvider<ExternalNativeBuildTask>> {
        // Querying orNull resolves each provider here and drops those that currently have no
        // value.
        return externalNativeBuildProviders.filter { it.orNull != null }
    }

    fun getMappingFileFolder(): Provider<String> {
        val mappingFileFolders =
            Supplier<ListProperty<Any>> { project.objects.listProperty(Any::class.java) }

        // The flavor falls back to an empty string when it has no value. For example, flavor
        // "free" with build type "release" gives "free/release", while no flavor with "release"
        // gives just "release".
        return GradleUtils.zip(
            mappingFileFolders,
            GradleCompatibilityHelper.orElse(
                variantExtension.flavorName,
                project.provider { "" },
                project.providers
            ),
            variantExtension.buildTypeName,
            BiFunction { flavorName: String, buildTypeName: String ->
                if (flavorName.isEmpty()) {
                    buildTypeName
                } else {
                    "$flavorName/$buildTypeName"
                }
            }
        )
    }
}
