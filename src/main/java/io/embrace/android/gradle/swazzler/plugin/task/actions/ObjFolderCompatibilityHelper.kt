/*
 * Resolves, as a Gradle provider, the per-architecture output folders of an external native build
 * task. On AGP 7.2.0 and later it reads the task's obj folder property by reflection and looks
 * inside obj/local when that exists. On older AGP it lists the obj folder directly. A missing
 * getter is logged, reported through the SentryLogger and turned into a provider with no value.
 */
package io.embrace.android.gradle.swazzler.plugin.task.actions

import com.android.build.gradle.tasks.ExternalNativeBuildTask
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.registration.ArchitectureFilesTransformer
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Transformer
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import java.io.File
import java.lang.reflect.Method

class ObjFolderCompatibilityHelper(
    private val logger: Logger<Any>,
    private val sentryLogger: SentryLogger,
    private val providerFactory: ProviderFactory
) {

    internal val archPathTransformer = ArchitectureFilesTransformer(this)

    /**
     * Picks the lookup by the running AGP version. Only the older branch is fully deferred: its
     * folder listing runs when the provider is queried, while the newer branch makes its
     * reflective call right away.
     */
    fun getArchitectureFiles(task: ExternalNativeBuildTask): Provider<Array<File>> {
        // The suppression covers the elvis after listFiles, which returns null when the obj folder
        // is missing or is not a directory. In that case the result is an empty array.
        @Suppress("USELESS_ELVIS")
        return if (AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0)) {
            getArchitectureFilesUsingNewApi(task)
        } else {
            providerFactory.provider { task.objFolder.also {
                logger.debug("obj folder path: ${it.path}")
            }.listFiles() ?: emptyArray() }
        }
    }

    private fun getArchitectureFilesUsingNewApi(task: ExternalNativeBuildTask): Provider<Array<File>> {
        logger.debug("Trying to get obj folder for AGP >= 7.2.0")
        return try {
            // ExternalNativeBuildTask.getObjFolder is visible since AGP 7.2.0
            val getDirectoryProperty: Method = task.javaClass.getMethod("getObjFolder")
            // Only NoSuchMethodException is caught below, so a failed cast or an exception thrown
            // by the getter propagates to the caller.
            val directoryProperty: DirectoryProperty = getDirectoryProperty.invoke(task) as DirectoryProperty
            getArchitectureFolders(directoryProperty)
        } catch (ex: NoSuchMethodException) {
            logger.error("Get obj folder failed.", ex)
            sentryLogger.sendException(ex)
            // A provider whose value is null has no value, so callers need getOrNull or isPresent;
            // get() would throw.
            providerFactory.provider { null }
        }
    }

    private fun getArchitectureFolders(objFolderDirectory: DirectoryProperty): Provider<Array<File>> =
        GradleCompatibilityHelper.map(
            objFolderDirectory,
            providerFactory,
            Transformer {
                val objFolderPath = it.asFile.also { logger.debug("obj folder path: ${it.path}") }
                // Takes the first child named obj, if any. For example, root/obj/local/arm64-v8a
                // yields the folders under local, while root/obj/arm64-v8a with no local folder
                // yields the children of obj.
                val obj = objFolderPath.listFiles { _, name -> name == "obj" }?.getOrNull(0)
                val local = obj?.listFiles { _, name -> name == "local" }?.getOrNull(0)
                // Falls back from the children of local, to the children of obj, to an empty
                // array, so a missing obj folder gives no files rather than null.
                local?.listFiles() ?: obj?.listFiles() ?: emptyArray()
            }
        )
}
