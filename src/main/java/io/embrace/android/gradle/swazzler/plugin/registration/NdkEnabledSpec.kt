package io.embrace.android.gradle.swazzler.plugin.registration

import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.specs.Spec

/**
 * Lets a task run only when NDK support is enabled.
 */
internal class NdkEnabledSpec(private val ndkEnabled: Provider<Boolean>) : Spec<Task> {
    /**
     * An unset provider counts as disabled, so the task is skipped and never fails on a missing
     * value.
     */
    override fun isSatisfiedBy(task: Task): Boolean = ndkEnabled.getOrElse(false)
}
