/*
 * Reads process environment variables; open, so subclasses can return other values.
 */
package io.embrace.android.gradle.swazzler.util

open class Environment {
    open fun getVariable(name: String): String? = System.getenv(name)
}
