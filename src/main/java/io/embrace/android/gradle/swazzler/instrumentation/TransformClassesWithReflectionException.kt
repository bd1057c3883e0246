package io.embrace.android.gradle.swazzler.instrumentation

import io.embrace.android.gradle.swazzler.SwazzlerException

/**
 * AGP's instrumentation API could not be reached through reflection.
 */
class TransformClassesWithReflectionException(message: String?, cause: Throwable?) :
    SwazzlerException(message, cause)
