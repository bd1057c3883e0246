/*
 * Root of the plugin's unchecked exceptions; each constructor passes message and cause straight to
 * RuntimeException.
 */
package io.embrace.android.gradle.swazzler

/**
 * Base exception of the plugin.
 */
open class SwazzlerException : RuntimeException {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
