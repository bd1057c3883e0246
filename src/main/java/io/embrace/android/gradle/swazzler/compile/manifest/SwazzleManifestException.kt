/*
 * Deprecated subclass of SwazzlerException that passes a message, and optionally a cause, straight
 * to the parent constructors.
 */
package io.embrace.android.gradle.swazzler.compile.manifest

import io.embrace.android.gradle.swazzler.SwazzlerException

@Deprecated("")
class SwazzleManifestException : SwazzlerException {

    constructor(message: String?) : super(message)

    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
