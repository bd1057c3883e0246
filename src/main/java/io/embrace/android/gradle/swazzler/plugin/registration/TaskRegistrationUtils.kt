package io.embrace.android.gradle.swazzler.plugin.registration

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

/**
 * Whether the task `name + Variant` (e.g. "ndkUploadTaskRelease") exists, without realizing it.
 */
fun Project.isTaskRegistered(name: String, variantName: String): Boolean =
    tasks.isTaskRegistered(name, variantName)

/**
 * Only the first character is capitalized, so "freeRelease" gives "ndkUploadTaskFreeRelease".
 * names only lists registered names, so no task is realized.
 */
fun TaskContainer.isTaskRegistered(name: String, variantName: String): Boolean =
    names.contains(name + variantName.replaceFirstChar { it.uppercase() })

/**
 * The provider of the task with this name, or null when there is none.
 */
fun Project.tryGetTaskProvider(name: String): TaskProvider<Task>? =
    try {
        // named throws UnknownTaskException when there is no such task; that case becomes null.
        tasks.named(name)
    } catch (e: UnknownTaskException) {
        null
    }

/**
 * True for any non-null provider.
 */
fun TaskProvider<*>?.isTaskRegistered(): Boolean = this != null
