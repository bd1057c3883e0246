package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that records test checkpoints through the [SwazzlerTestCheckPoints] held in its property.
 */
interface TestCheckpointsAwareTask : Task {
    /**
     * Marked Internal so the checkpoints holder is not treated as a task input and does not affect
     * up-to-date checks.
     */
    @get:Internal
    val testCheckpoints: Property<SwazzlerTestCheckPoints>
}
