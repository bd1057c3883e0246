/*
 * Defines the reporting contract that the Sentry logger and its provider-backed wrapper implement.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.sentry.SentryLevel

interface SentryLogger {
    /**
     * Does nothing for null data; otherwise it passes the variant's token, app id and name to
     * setAppSentryTags.
     */
    fun activateVariant(sentryVariantData: SentryVariantData?) {
        sentryVariantData?.let {
            setAppSentryTags(
                it.apiToken,
                it.appId,
                it.variantName
            )
        }
    }

    fun addStaticDataTags(buildStaticData: BuildStaticData)

    fun setAppSentryTags(apiToken: String, appId: String, variant: String)

    fun addBreadcrumb(message: String)

    fun sendException(throwable: Throwable)

    fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String)

    fun close()
}
