/*
 * Wires a Sentry logger into a project. invoke first collects static build data, then builds the
 * logger's provider, then configures every SentryAwareTask, and finally publishes the logger
 * through a project extension. The provider is one of two kinds, depending on Gradle support. It
 * is either a shared build service or a lazily created DefaultSentryLogger that closes when the
 * build finishes. Tasks and the extension both receive the same ProvidedSentryLogger wrapper.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticDataCollector
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import java.util.concurrent.Callable
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * Gradle rejects a second extension with the same name on one project, so invoke should run only
 * once per project.
 */
private const val EXTENSION_LOGGER = "sentry-logger"

/**
 * Set up the Swazzler Sentry Logger to be used as a build service when build services are supported, otherwise
 * the default implementation.
 *
 * For all Sentry-aware tasks, configure them to use the service, or the default implementation.
 *
 * Create the extension for the logger.
 */
internal class SetupExecutionPhaseSentryLogger {

    /**
     * Declared as an operator, so callers write setup(project, ...).
     */
    operator fun invoke(
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>
    ): ProvidedSentryLogger {
        val providedSentryLogger: ProvidedSentryLogger = project.getSentryLoggerProvider(
            systemWrapper = systemWrapper,
            variantConfigurations = variantConfigurations,
            buildIdProvider = buildIdProvider
        )

        project.configureSentryTasks(providedSentryLogger)

        project.setSentryLoggerExtension(providedSentryLogger)

        return providedSentryLogger
    }

    private fun Project.getSentryLoggerProvider(
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
    ): ProvidedSentryLogger {
        // The resulting provider may yield null; both branches accept that and then simply skip
        // tagging.
        val staticDataProvider = BuildStaticDataCollector.collect(
            project = this,
            providerFactory = providers,
            systemWrapper = systemWrapper,
            variantConfigurations = variantConfigurations,
            buildIdProvider = buildIdProvider,
        )
        return ProvidedSentryLogger(
            if (GradleCompatibilityHelper.isBuildServiceSupported()) {
                generateBuildServiceProvider(staticDataProvider)
            } else {
                generateDefaultProvider(staticDataProvider)
            }
        )
    }

    /**
     * The name is the class name, so all projects in the build share one service. The spec action
     * only applies on first registration, so static data from projects that register later is
     * ignored.
     */
    private fun Project.generateBuildServiceProvider(staticDataProvider: Provider<BuildStaticData?>): Provider<SentryLoggerBuildService> =
        gradle.sharedServices.registerIfAbsent(
            SentryLoggerBuildService::class.java.name,
            SentryLoggerBuildService::class.java,
        ) { spec ->
            spec.parameters.buildStaticData.set(staticDataProvider)
        }

    private fun Project.generateDefaultProvider(staticDataProvider: Provider<BuildStaticData?>): Provider<DefaultSentryLogger> =
        provider(object : Callable<DefaultSentryLogger> {
            // The field lives on this single Callable, so it caches one logger per project for the
            // whole build.
            lateinit var sentryLogger: DefaultSentryLogger

            override fun call(): DefaultSentryLogger {
                // The same logger instance is reused on every query of the provider
                if (this::sentryLogger.isInitialized) {
                    return sentryLogger
                }

                // The field is assigned before tagging, so a nested query during tagging would
                // return this instance rather than create another.
                val newSentryLogger = DefaultSentryLogger()
                sentryLogger = newSentryLogger
                staticDataProvider.orNull?.let {
                    newSentryLogger.addStaticDataTags(it)
                }

                // Without a build service lifecycle, this hook is what closes the logger once the
                // build ends.
                gradle.buildFinished {
                    newSentryLogger.close()
                }
                return newSentryLogger
            }
        })

    private fun Project.configureSentryTasks(providedSentryLogger: ProvidedSentryLogger) {
        // configureEach is lazy and also covers Sentry-aware tasks registered after this call.
        tasks.withType(SentryAwareTask::class.java).configureEach { sentryAwareTask: SentryAwareTask ->
            // Add the logger as a build service as well, to ensure that service stops only after all Sentry-aware tasks finish
            if (GradleCompatibilityHelper.isBuildServiceSupported()) {
                // The cast holds only in this branch, because getSentryLoggerProvider then
                // produced a build service provider.
                @Suppress("UNCHECKED_CAST")
                sentryAwareTask.usesService(providedSentryLogger.delegate as Provider<SentryLoggerBuildService>)
            }

            // Tasks get the wrapper rather than the raw delegate, so both provider kinds look the
            // same to them.
            sentryAwareTask.sentryLogger.set(providedSentryLogger)
        }
    }

    private fun Project.setSentryLoggerExtension(providedSentryLogger: ProvidedSentryLogger) {
        val sentryLoggerExtension =
            extensions.create(
                EXTENSION_LOGGER,
                SentryLoggerExtension::class.java,
                objects
            )
        // Other plugin code can look up the logger by the extension name instead of receiving it
        // directly.
        sentryLoggerExtension.sentryLogger.set(providedSentryLogger)
    }
}
