package io.embrace.android.gradle.swazzler.di

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Tasks that get their dependencies from a shared provider instead of building them.
 */
interface DependencyInjectionAware : Task {
  /**
   * Marked [Internal] so the provider is not treated as a task input.
   */
  @get:Internal
  val dependencyInjectionProvider: Property<DependencyInjectionProvider>
}
