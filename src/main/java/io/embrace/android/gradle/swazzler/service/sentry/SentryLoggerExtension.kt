/*
 * Exposes a settable SentryLogger property; setup code registers it as the "sentry-logger" project
 * extension.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

internal open class SentryLoggerExtension(objectFactory: ObjectFactory) {

    val sentryLogger: Property<SentryLogger> =
        objectFactory.property(SentryLogger::class.java)
}
