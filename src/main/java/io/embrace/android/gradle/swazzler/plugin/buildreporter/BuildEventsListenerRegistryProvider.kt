package io.embrace.android.gradle.swazzler.plugin.buildreporter

import javax.inject.Inject
import org.gradle.build.event.BuildEventsListenerRegistry

/**
 * Gets Gradle's [BuildEventsListenerRegistry] injected, which only a managed object can receive.
 */
abstract class BuildEventsListenerRegistryProvider {
    /**
     * Left abstract so Gradle implements it when it creates this as a managed object.
     */
    @get:Inject
    abstract val buildEventsListenerRegistry: BuildEventsListenerRegistry
}
