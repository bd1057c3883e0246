package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * Describes a class or interface to swazzle and the method bodies to inject.
 */
internal data class SwazzleDirective(val directive: Map<String, Any>)
