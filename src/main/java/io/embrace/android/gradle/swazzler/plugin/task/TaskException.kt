/*
 * Defines the exception type for task failures, built from a message and optionally a causing
 * throwable.
 */
package io.embrace.android.gradle.swazzler.plugin.task

import io.embrace.android.gradle.swazzler.SwazzlerException

/**
 * Generic exception for all tasks.
 */
class TaskException : SwazzlerException {
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
