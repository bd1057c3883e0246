/*
 * Registers one shared known-issues service per build, keyed by its class name, and collects the
 * requested issue types in its parameters. The first call registers the service and subscribes it
 * to task completion events. Later calls find that registration and only add the type to its
 * parameters.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project

/**
 * Registers [KnownIssuesBuildService] once per build, subscribed to task completion, and adds the
 * issue type to its parameters.
 */
fun Project.registerKnownIssueBuildService(type: KnownIssuesBuildService.KnownIssueType) {
    val name = KnownIssuesBuildService::class.java.name
    val registration = gradle.sharedServices.registrations.findByName(name)
    if (registration == null) {
        // The configure action runs only when this call creates the registration.
        val service = gradle.sharedServices.registerIfAbsent(name, KnownIssuesBuildService::class.java) {
            it.parameters.registeredKnownIssues.add(type)
        }
        objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
            .buildEventsListenerRegistry.onTaskCompletion(service)
    } else {
        val params = registration.parameters as KnownIssuesBuildService.Params
        // The contains check keeps each issue type in the list only once.
        if (!params.registeredKnownIssues.get().contains(type)) {
            params.registeredKnownIssues.add(type)
        }
    }
}
