/*
 * Handles build reporting for Gradle versions without build services. Only static data is
 * forwarded, through the dependency injection provider's build data sender; every other reporter
 * call is ignored.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import org.gradle.api.Task
import org.gradle.api.provider.Provider

class BuildReporterForOldGradle(
    private val dependencyInjectionProvider: Provider<out DependencyInjectionProvider>
) : BuildReporter {
    override fun reportStaticData(staticData: BuildStaticData) {
        // The provider is resolved only here, when data is reported, not when the reporter is
        // built.
        dependencyInjectionProvider.get().getBuildDataSender().sendStaticData(staticData)
    }

    override fun configureTask(task: Task) {
        // no-op
    }

    override fun onWarning(warning: String) {
        // no-op
    }

    override fun onException(exception: Exception) {
        // no-op
    }

    override fun reportDynamicData(metadataRequestId: String) {
        // no-op
    }
}
