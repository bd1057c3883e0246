package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

/**
 * Reports what happens in a build to the backend.
 */
interface BuildReporter {
    fun configureTask(task: Task)
    fun onWarning(warning: String)
    fun onException(exception: Exception)
    fun reportStaticData(staticData: BuildStaticData)
    /**
     * The id names the static data that the task results belong to.
     */
    fun reportDynamicData(metadataRequestId: String)
}
