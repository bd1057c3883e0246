/*
 * Forwards both checkpoint calls to the SwazzlerTestCheckPoints held by a Gradle provider. It
 * calls get() on each use, which throws if the provider has no value.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import org.gradle.api.provider.Provider

/**
 * Wrapper that resolves the delegated [SwazzlerTestCheckPoints] implementation
 * from a provider.
 */
class ProvidedTestCheckpoints(val delegate: Provider<out SwazzlerTestCheckPoints>) : SwazzlerTestCheckPoints {
    override fun setProperty(key: String, value: String) = delegate.get().setProperty(key, value)
    override fun addPropertyItem(key: String, value: String) = delegate.get().addPropertyItem(key, value)
}
