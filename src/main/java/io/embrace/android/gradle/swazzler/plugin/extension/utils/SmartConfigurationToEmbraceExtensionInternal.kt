/*
 * Fills the Embrace extension's project type, Unity symbols directory, NDK flag and
 * dependency-injection flag with lazy providers, each resolved only when queried. One shared
 * provider locates the Unity symbols directory and classifies the project from it, and both the
 * project type and the symbols dir are mapped out of that pair. The NDK flag reads the project
 * type back from the extension, so projectType must already be set when the NDK provider is
 * evaluated. Customer settings win where present; otherwise SmartDefaultsProvider chooses the
 * value.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper.map
import io.embrace.android.gradle.swazzler.util.ProjectType
import io.embrace.android.gradle.swazzler.util.ProjectTypeVerifier
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.provider.Provider

internal class SmartConfigurationToEmbraceExtensionInternal constructor(
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    private val variantInfo: AndroidCompactedVariantData,
    private val androidExtension: AppExtension,
    private val project: Project,
    private val sentryLogger: SentryLogger,
    private val swazzlerExtension: SwazzlerExtension
) : Action<EmbraceExtensionInternal> {

    private val logger = Logger.newLogger(SmartConfigurationToEmbraceExtensionInternal::class.java)

    override fun execute(extension: EmbraceExtensionInternal) {
        // The symbols dir and project type are computed together because the project type is
        // derived from the located dir; the pair is then split by the two mappings below.
        val symbolsProjectTypePairProvider = project.provider {
            // This is dependant on the variant configuration.
            val unityConfig =
                if (variantConfigurationProvider.isPresent) variantConfigurationProvider.get().unityConfig else null

            // When there is a parent project, its directory is passed as rootDir; a project
            // without a parent serves as both the root and the project directory.
            val realProject = project.parent ?: project

            val unitySymbolFilesManager = UnitySymbolFilesManager.of(sentryLogger)
            // unityConfig is null when the variant configuration provider has no value.
            val unitySymbolsDir = unitySymbolFilesManager.getSymbolsDir(
                rootDir = realProject.layout.projectDirectory,
                projectDir = project.layout.projectDirectory,
                variantInfo = variantInfo,
                unityConfig = unityConfig
            )
            val projectType = ProjectTypeVerifier.getProjectType(unitySymbolsDir, androidExtension)
            Pair(unitySymbolsDir, projectType)
        }
        // Project Type
        extension.projectType.set(
            map(
                    symbolsProjectTypePairProvider,
                    project.providers,
                    Transformer<ProjectType, Pair<UnitySymbolsDir, ProjectType>> { it.second }
                )
        )

        // Unity symbols dir
        extension.unitySymbolsDir.set(
            map(
                    symbolsProjectTypePairProvider,
                    project.providers,
                    Transformer<UnitySymbolsDir, Pair<UnitySymbolsDir, ProjectType>> { it.first }
                )
        )

        // NDK Enabled
        extension.ndkEnabled.set(
            project.provider {
                // A customer value counts only when the configuration is present and its
                // ndkEnabled is non-null; for example, an absent configuration or ndkEnabled =
                // null falls through to the smart default.
                if (variantConfigurationProvider.isPresent && variantConfigurationProvider.get().ndkEnabled != null) {
                    val customerNdkEnabled = variantConfigurationProvider.get().ndkEnabled
                    logger.debug("Ndk enabled has been set by the customer. NdkEnabled=$customerNdkEnabled")
                    customerNdkEnabled
                } else {
                    // Reading extension.projectType here evaluates the pair provider, so the Unity
                    // symbols lookup runs as part of resolving the NDK flag.
                    logger.debug("Ndk enabled has not been set by the customer. We will automatically decide if ndk is enabled.")
                    val smartNdkEnabled =
                        SmartDefaultsProvider.getNdkEnabledSmartDefault(extension.projectType.get())
                    logger.debug("Automatic ndkEnabled=$smartNdkEnabled")
                    smartNdkEnabled
                }
            }
        )

        // disableDependencyInjection
        extension.disableDependencyInjection.set(
            project.provider {
                // Only a false value defers to the smart default, which inspects the project; any
                // other value yields true.
                if (swazzlerExtension.disableDependencyInjection.get() == false) {
                    logger.debug("disableDependencyInjection is false. We will automatically decide the value for disableDependencyInjection.")
                    val smartDisableDependencyInjection =
                        SmartDefaultsProvider.getDisabledDependencyInjectionSmartDefault(project)
                    logger.debug("Automatic smartDisableDependencyInjection=$smartDisableDependencyInjection")
                    smartDisableDependencyInjection
                } else {
                    logger.debug("disableDependencyInjection has been set by the customer. disableDependencyInjection=true")
                    true
                }
            }
        )
    }
}
