package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

/**
 * Noop implementation of BuildReporter.
 */
internal class NoopBuildReporter : BuildReporter {
    /**
     * Left empty, so tasks are not changed when reporting is off.
     */
    override fun configureTask(task: Task) {
        // Do nothing
    }

    /**
     * Exceptions passed here are dropped and never rethrown.
     */
    override fun onException(exception: Exception) {
        // Do nothing
    }

    override fun onWarning(warning: String) {
        // Do nothing
    }

    override fun reportStaticData(staticData: BuildStaticData) {
        // Do nothing
    }

    override fun reportDynamicData(metadataRequestId: String) {
        // Do nothing
    }
}
