/*
 * Builds one dependency injection provider from the config and hands it to every task that
 * implements DependencyInjectionAware. When Gradle supports build services, the provider is a
 * shared build service registered under its class name. Otherwise it is a property holding a
 * DefaultDependencyInjectionProvider, which is torn down when the build finishes. invoke builds
 * the params, picks the provider, and adds a configureEach hook that wires the same provider into
 * each matching task, then returns it to the caller.
 */
package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider

/**
 * Sets up the dependency injection provider for use in tasks.
 */
class SetupDependencyInjectionProvider @JvmOverloads constructor(
    private val logger: Logger<Any> = Logger.newLogger(
        SetupDependencyInjectionProvider::class.java
    )
) {
    /**
     * Sets up the provider based on Gradle compatibility
     */
    operator fun invoke(
        project: Project,
        config: Config
    ): Provider<out DependencyInjectionProvider> {
        logger.debug("Creating dependency injection provider that will be used for all tasks")
        val dependencyInjectionParams = buildDependencyInjectionParams(config)
        val dependencyInjectionProvider =
            getDependencyInjectionProvider(project, dependencyInjectionParams)

        // Configure tasks that should use the provider.
        configureDependencyInjectionProviderTasks(project, dependencyInjectionProvider)
        return dependencyInjectionProvider
    }

    private fun configureDependencyInjectionProviderTasks(
        project: Project,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>
    ) {
        // configureEach is lazy: it runs for each matching task when that task is realized,
        // including tasks registered after this call.
        project.tasks.withType(DependencyInjectionAware::class.java).configureEach { task ->
            logger.debug("Successfully created dependency injection provider")
            // The cast below holds because getDependencyInjectionProvider makes the same check to
            // choose the build service branch. usesService declares the task's use of the service
            // to Gradle.
            if (GradleCompatibilityHelper.isBuildServiceSupported()) {
                // With build service support the provider is always a build service provider
                @Suppress("UNCHECKED_CAST")
                task.usesService(dependencyInjectionProvider as Provider<DependencyInjectionProviderBuildService>)
            }
            configureDependencyInjectionProviderTask(task, dependencyInjectionProvider)
            logger.debug("Dependency injection provider successfully configured")
        }
    }

    private fun getDependencyInjectionProvider(
        project: Project,
        params: Array<DependencyInjectionParams>
    ): Provider<out DependencyInjectionProvider> {
        return if (GradleCompatibilityHelper.isBuildServiceSupported()) {
            generateDependencyInjectionProviderBuildService(project, *params)
        } else {
            generateDefaultDependencyInjectionProvider(project, *params)
        }
    }

    /**
     * Setting the provider itself, not its value, means the injection object is only resolved when
     * the task reads the property.
     */
    private fun configureDependencyInjectionProviderTask(
        task: DependencyInjectionAware,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>
    ) {
        logger.debug("Configuring dependency injection provider for task=${task.name}")
        val depInjectionProperty = task.dependencyInjectionProvider
        depInjectionProperty.set(dependencyInjectionProvider)
        // Finalizing after set keeps the wired provider in place for the task's later use.
        GradleCompatibilityHelper.finalizeProperty(depInjectionProperty)
    }

    private fun generateDependencyInjectionProviderBuildService(
        project: Project,
        vararg dependencyInjectionParams: DependencyInjectionParams
    ): Provider<DependencyInjectionProviderBuildService> {
        val gradle = project.gradle
        // registerIfAbsent returns the existing registration when a service with this name already
        // exists. In that case the configure action below is not applied, so the params from the
        // first registering project are the ones used.
        return gradle.sharedServices.registerIfAbsent(
            DependencyInjectionProviderBuildService::class.java.name,
            DependencyInjectionProviderBuildService::class.java
        ) { serviceSpec ->
            @Suppress("Deprecation")
            serviceSpec.parameters { params ->
                params.dependencyInjectionParams.set(dependencyInjectionParams.asIterable())
            }
        }
    }

    /**
     * Each call creates its own instance eagerly at configuration time, unlike the build service
     * branch, which Gradle creates on demand.
     */
    private fun generateDefaultDependencyInjectionProvider(
        project: Project,
        vararg dependencyInjectionParams: DependencyInjectionParams
    ): Property<DefaultDependencyInjectionProvider> {
        val property: Property<DefaultDependencyInjectionProvider> =
            project.objects.property(DefaultDependencyInjectionProvider::class.java)
        val dependencyInjectionProvider =
            DefaultDependencyInjectionProvider(*dependencyInjectionParams)

        // Teardown the dependency injection provider
        project.gradle.buildFinished { dependencyInjectionProvider.tearDown() }
        property.set(dependencyInjectionProvider)
        return property
    }
}
