package io.embrace.android.gradle.swazzler.plugin.knownissues

import org.gradle.BuildResult
import org.gradle.api.Action

/**
 * Build-finished action for Gradle without build services: looks for the known issue in the
 * failure and its causes.
 */
class KnownIssuesAction(private val issue: KnownIssueListener) : Action<BuildResult> {
    override fun execute(result: BuildResult) {
        // Yields the failure, then its cause, its cause's cause and so on. A successful build has
        // a null failure, so the sequence is empty and nothing is logged.
        val causes = generateSequence(result.failure) { it.cause }
        val description = causes.mapNotNull { it.message }.firstOrNull(issue::isKnownIssue) ?: return
        // Only the matching message is passed on, not a stack trace.
        issue.setOriginalStacktrace(description)
        issue.performAction()
    }
}
