package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * Detects known issues that can cause build failures. The detection is handled by matching the descriptions of the failures
 * against the registered known issue listeners. When the build service is closed, the detected issue performs its action.
 */
abstract class KnownIssuesBuildService :
    BuildService<KnownIssuesBuildService.Params>,
    OperationCompletionListener,
    AutoCloseable {

    private val logger: Logger<Any> = Logger.newLogger(KnownIssuesBuildService::class.java)

    /**
     * Built lazily because the parameters are read during construction of the list and must
     * already be set.
     */
    val knownIssuesListeners: List<KnownIssueListener> by lazy {
        initializeKnownIssuesListeners()
    }

    private var detectedKnownIssue: KnownIssueListener? = null

    override fun onFinish(event: FinishEvent?) {
        // Only failed operations are inspected; successful and skipped events are ignored.
        event?.takeIf { it.isFailure() }?.let { finishEvent ->
            val result = finishEvent.result as FailureResult
            for (failure in result.failures) {
                failure.description?.let { fail ->
                    knownIssuesListeners.forEach { issueListener ->
                        val isKnownIssue = issueListener.isKnownIssue(fail)
                        if (isKnownIssue) {
                            logger.warn("Known issue=${issueListener.name} has been detected")
                            issueListener.setOriginalStacktrace(fail)
                            detectedKnownIssue = issueListener
                            // Stops at the first listener that matches, so later listeners and
                            // later failures of this event are not checked; a later failed event
                            // can still replace the detected issue.
                            return
                        }
                    }
                }
            }
        }
    }

    override fun close() {
        // Runs only when the service is closed, so the action happens once at the end of the build
        // rather than per failure.
        detectedKnownIssue?.performAction()
        // Logged even when an issue was detected and its action has run.
        logger.debug("Build has finished and no known issue has been found.")
    }

    interface Params : BuildServiceParameters {
        /**
         * All the registered known issues. For now based on the known build issues.
         */
        val registeredKnownIssues: ListProperty<KnownIssueType>
    }

    enum class KnownIssueType {
        MOSHI,
        IRONSOURCE,

        /**
         * Add new known issue here.
         */
        ;
    }

    /**
     * Maps each of the registered known issue types to its actual listener.
     */
    protected fun initializeKnownIssuesListeners(): List<KnownIssueListener> {
        val listeners = mutableListOf<KnownIssueListener>()
        // Listeners are added in the order the types were registered, which is the order they are
        // matched in.
        parameters.registeredKnownIssues.get()?.forEach { knownIssueType ->
            when (knownIssueType) {
                KnownIssueType.MOSHI -> listeners.add(MoshiIssue())
                KnownIssueType.IRONSOURCE -> listeners.add(IronSourceIssue())
            }
        }
        return listeners
    }

    private fun FinishEvent.isFailure() = result is FailureResult
}
