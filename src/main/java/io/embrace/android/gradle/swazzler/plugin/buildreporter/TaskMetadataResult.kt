/*
 * Condenses a Gradle tooling-API finish event into a flat record: whether the task ran, whether it
 * counts as successful, its skip message, its execution reasons and its cache flag. The companion
 * build inspects the runtime type of the event's result and fills each field. Where the result
 * type carries no such data, it uses null or an empty list.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

internal data class TaskMetadataResult(
    val didExecute: Boolean,
    val finishedSuccessfully: Boolean,
    val skippedMessage: String? = null,
    val executionReasons: List<String> = emptyList(),
    val isFromCache: Boolean?
) {
    companion object {
        fun build(event: FinishEvent): TaskMetadataResult =
            with(event.result) {
                // A skipped result gives didExecute false but finishedSuccessfully true. That
                // combination is how a skip shows up in this record.
                val didExecute: Boolean = this is TaskExecutionResult && this !is TaskSkippedResult
                val finishedSuccessfully = (this is TaskSkippedResult) ||
                    (this is TaskExecutionResult && this is TaskSuccessResult)
                val skippedMessage = when (this) {
                    is TaskSkippedResult -> skipMessage
                    else -> null
                }
                val executionReasons = when (this) {
                    is TaskExecutionResult -> this.executionReasons
                    else -> null
                }.orEmpty()
                // isFromCache stays null for every non-success result, which keeps "not
                // applicable" distinct from false.
                val isFromCache = when (this) {
                    is TaskSuccessResult -> this.isFromCache
                    else -> null
                }
                TaskMetadataResult(didExecute, finishedSuccessfully, skippedMessage, executionReasons, isFromCache)
            }
    }
}
