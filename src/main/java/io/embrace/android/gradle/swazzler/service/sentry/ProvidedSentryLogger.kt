/*
 * Forwards each SentryLogger call to the logger held by a Gradle provider, calling get() on every
 * use, so the delegate need not exist when the wrapper is built. activateVariant keeps the
 * interface default, which reaches the delegate through setAppSentryTags.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.sentry.SentryLevel
import org.gradle.api.provider.Provider

/**
 * Wrapper that resolves the delegated [SentryLogger] implementation
 * from a provider.
 */
class ProvidedSentryLogger(val delegate: Provider<out SentryLogger>) : SentryLogger {
    override fun addStaticDataTags(buildStaticData: BuildStaticData) =
        delegate.get().addStaticDataTags(buildStaticData)

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) =
        delegate.get().setAppSentryTags(
            apiToken, appId, variant
        )

    override fun addBreadcrumb(message: String) = delegate.get().addBreadcrumb(message)

    /**
     * Unlike the other methods, this one passes the provider through
     * GradleCompatibilityHelper.forUseAtConfigurationTime before resolving it.
     */
    override fun sendException(throwable: Throwable) =
        GradleCompatibilityHelper.forUseAtConfigurationTime(delegate).get().sendException(throwable)

    override fun sendEvent(
        level: SentryLevel,
        message: String,
        appId: String,
        swazzlerVersion: String,
        variant: String
    ) = delegate.get().sendEvent(level, message, appId, swazzlerVersion, variant)

    override fun close() = delegate.get().close()
}
