package io.embrace.android.gradle.swazzler.util

/**
 * Walks the cause chain to its last link; the list collects every throwable visited.
 */
internal fun findRootCause(ex: Throwable, stacktrace: MutableList<Throwable> = mutableListOf()): Throwable {
    stacktrace += ex
    val cause = ex.cause
    // stop at a cause already seen to avoid looping on cyclic cause chains
    return if (cause == null || stacktrace.contains(cause)) {
        ex
    } else {
        findRootCause(cause, stacktrace)
    }
}
