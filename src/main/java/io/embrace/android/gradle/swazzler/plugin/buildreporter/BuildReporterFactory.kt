/*
 * Picks a build reporter for a project and wires it into the build. When build data collection is
 * disabled it returns a no-op reporter. Otherwise it collects static build data once, then either
 * registers a shared build service that receives that data, or, on Gradle versions without build
 * services, sends the data when the build finishes. Either path returns the reporter wrapped in a
 * Provider.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isTestCheckpointsEnabled
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

internal class BuildReporterFactory(
    internal val dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
    private val systemWrapper: SystemWrapper,
    private val buildIdProvider: Provider<BuildIdProvider>
) {
    fun buildReporter(
        project: Project,
        variantConfigurationsProperty: ListProperty<VariantConfiguration>
    ): Provider<out BuildReporter> {
        // This check comes first, so a disabled project neither collects static data nor registers
        // a service.
        if (project.isCollectBuildDataDisabled()) {
            return project.objects.property(NoopBuildReporter::class.java).value(NoopBuildReporter())
        }

        // The collected data is a Provider, not a value, so both paths below share it and resolve
        // it only when they need it.
        val staticData = BuildStaticDataCollector.collect(
            project,
            project.providers,
            systemWrapper,
            variantConfigurationsProperty,
            buildIdProvider
        )

        if (GradleCompatibilityHelper.isBuildServiceSupported()) {
            // The service is keyed by its class name, so repeated calls reuse one instance, and
            // the parameter block runs only on the first registration.
            val provider = project.gradle.sharedServices.registerIfAbsent(
                BuildInfoReporterService::class.java.name,
                BuildInfoReporterService::class.java
            ) { serviceSpec ->
                serviceSpec.parameters { params ->
                    params.isCollectBuildDataDisabled.set(project.isCollectBuildDataDisabled())
                    params.isTesting.set(project.isTestCheckpointsEnabled())
                    params.buildStaticData.set(staticData)
                    @Suppress("UNCHECKED_CAST")
                    params.dependencyInjectionProvider.set(
                        dependencyInjectionProvider as Provider<DependencyInjectionProviderBuildService>
                    )
                }
            }

            // only available on Gradle versions that provide the registry
            val buildEventsListenerRegistry = project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java).buildEventsListenerRegistry
            // This subscribes the service to task-completion events. When no registry exists,
            // nothing is subscribed and the service is reached only through the returned provider.
            buildEventsListenerRegistry?.onTaskCompletion(provider)

            return provider
        } else {
            val reporterForOldGradle = BuildReporterForOldGradle(dependencyInjectionProvider)
            project.gradle.buildFinished {
                // The flag is read again when the build finishes, not only at configuration time.
                if (project.isCollectBuildDataDisabled().not()) {
                    // If the static data provider has no value, nothing is sent.
                    staticData.orNull?.let { data ->
                        reporterForOldGradle.reportStaticData(data)
                    }
                }
            }
            // Wrapping the reporter in a property keeps the return type a Provider, matching the
            // build service path.
            return project.objects.property(BuildReporterForOldGradle::class.java).value(reporterForOldGradle)
        }
    }
}
