/*
 * Wraps a DefaultSentryLogger in a Gradle shared build service so that one logger can serve the
 * tasks that use it. Every SentryLogger call is forwarded unchanged to the delegate. Static build
 * tags are applied once, when Gradle creates the service from its parameters. Gradle closes
 * AutoCloseable build services when it is done with them, and that close is passed on to the
 * delegate.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.sentry.SentryLevel
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * [BuildService] implementation of a Sentry Logger.
 */
internal abstract class SentryLoggerBuildService : SentryLogger, BuildService<SentryLoggerBuildService.Params>, AutoCloseable {

    interface Params : BuildServiceParameters {
        val buildStaticData: Property<BuildStaticData>
    }

    /**
     * Each service instance owns exactly one delegate, so tags set through any method stay on the
     * events sent later by this instance.
     */
    private val delegate = DefaultSentryLogger()

    init {
        // orNull lets an unset or empty parameter skip tagging instead of throwing during service
        // creation.
        parameters.buildStaticData.orNull?.let {
            addStaticDataTags(it)
        }
    }

    override fun addStaticDataTags(staticData: BuildStaticData) {
        delegate.addStaticDataTags(staticData)
    }

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        delegate.setAppSentryTags(apiToken, appId, variant)
    }

    override fun addBreadcrumb(message: String) {
        delegate.addBreadcrumb(message)
    }

    override fun sendException(throwable: Throwable) {
        delegate.sendException(throwable)
    }

    override fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String) {
        delegate.sendEvent(level, message, appId, swazzlerVersion, variant)
    }

    /**
     * Gradle invokes this itself; the delegate is not usable by this service afterwards.
     */
    override fun close() {
        delegate.close()
    }
}
