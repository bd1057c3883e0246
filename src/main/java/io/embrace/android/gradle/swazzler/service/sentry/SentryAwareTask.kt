package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that has a [SentryLogger] property.
 */
interface SentryAwareTask : Task {
    /**
     * Marked Internal so the logger is not treated as a task input for up-to-date checks or
     * caching.
     */
    @get:Internal
    val sentryLogger: Property<SentryLogger>
}
