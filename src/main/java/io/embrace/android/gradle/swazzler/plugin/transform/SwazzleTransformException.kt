package io.embrace.android.gradle.swazzler.plugin.transform

import io.embrace.android.gradle.swazzler.SwazzlerException

/**
 * A runtime exception thrown when the transform code fails.
 */
@Deprecated("")
class SwazzleTransformException(message: String?, cause: Throwable?) : SwazzlerException(message, cause)
