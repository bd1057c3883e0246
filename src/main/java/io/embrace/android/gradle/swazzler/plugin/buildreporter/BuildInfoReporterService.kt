/*
 * Gradle calls onFinish as each operation ends. The service keeps the task results in a concurrent
 * map keyed by task path, so a later event for the same path replaces the earlier one. When the
 * service is closed at the end of the build, it sends the static data and then the collected
 * results. Both go through the sender taken from the dependency-injection build service.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.Logger
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.Task
import org.gradle.api.services.BuildService
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskFinishEvent

/**
 * Collects the result of every task of the build and, when the build ends, sends the build's
 * static data and then those results.
 */
abstract class BuildInfoReporterService :
    BuildService<BuildInfoReporterParams>,
    OperationCompletionListener,
    BuildReporter,
    AutoCloseable {

    private val logger = Logger.newLogger(BuildInfoReporterService::class.java)
    private val taskResults = ConcurrentHashMap<String, TaskMetadataResult>()

    override fun onFinish(event: FinishEvent) {
        if (event is TaskFinishEvent) {
            taskResults[event.descriptor.taskPath] = TaskMetadataResult.build(event)
        }
    }

    override fun close() {
        if (parameters.isCollectBuildDataDisabled.getOrElse(false)) {
            return
        }
        // Without static data neither part is sent.
        val staticData = parameters.buildStaticData.orNull ?: return
        reportStaticData(staticData)
        // Passing the static data's own id makes the id check in reportDynamicData pass.
        reportDynamicData(staticData.metadataRequestId)
    }

    override fun reportStaticData(staticData: BuildStaticData) {
        // A refused send is only logged, and the task results are still sent after it.
        if (!sender().sendStaticData(staticData)) {
            logger.debug("Build data could not be sent.")
        }
    }

    override fun reportDynamicData(metadataRequestId: String) {
        val staticData = parameters.buildStaticData.orNull ?: return
        if (staticData.metadataRequestId == metadataRequestId) {
            // toSortedMap copies the results into a new map ordered by task path, which becomes
            // the request body.
            sender().sendTaskResults(staticData, taskResults.toSortedMap())
        }
    }

    override fun configureTask(task: Task) {
        // Declares that the task uses the injection build service, so Gradle keeps that service
        // available while the task runs.
        task.usesService(parameters.dependencyInjectionProvider)
    }

    override fun onWarning(warning: String) {
        logger.debug("Build warning: $warning")
    }

    override fun onException(exception: Exception) {
        logger.debug("Build exception: ${exception.message}")
    }

    private fun sender() = parameters.dependencyInjectionProvider.get().getBuildDataSender()
}
