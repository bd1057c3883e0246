/*
 * Adapts ObjFolderCompatibilityHelper to Gradle's Transformer interface, so a provider of an
 * ExternalNativeBuildTask can be mapped lazily to that task's architecture files.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.tasks.ExternalNativeBuildTask

import io.embrace.android.gradle.swazzler.plugin.task.actions.ObjFolderCompatibilityHelper

import java.io.File

import org.gradle.api.Transformer
import org.gradle.api.provider.Provider

/**
 * Lets you transform external native to architecture files.
 */
internal class ArchitectureFilesTransformer(
    private val helper: ObjFolderCompatibilityHelper
) : Transformer<Provider<Array<File>>, ExternalNativeBuildTask> {
    /**
     * Keeps no state of its own, so one instance can serve every task the provider yields.
     */
    override fun transform(externalNativeTask: ExternalNativeBuildTask): Provider<Array<File>> {
        return helper.getArchitectureFiles(externalNativeTask)
    }
}
