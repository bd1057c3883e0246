/*
 * Locates Unity symbol files for a variant. It first looks for a symbols folder that already holds
 * .sym or .sym.so files, then for a zip archive, which it unpacks into the project's build folder.
 * getSymbolsDir builds one ordered list of search folders and uses it for both lookups, so a
 * matching folder always wins over an archive. Extraction failures are logged, reported through
 * the SentryLogger and turned into the no-argument UnitySymbolsDir. The Factory companion keeps
 * one shared instance in INSTANCE, which the first call to of creates.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import org.gradle.api.file.Directory

private const val BUFFER_SIZE = 2048
private const val UNITY_SYMBOLS_NAME = "symbols"
private const val UNITY_SYMBOLS_SUFFIX_NAME = ".zip"
private const val UNITY_SYMBOL_EXTENSION_2019 = ".sym.so"
private const val UNITY_SYMBOL_IL2CPP_EXTENSION_2018 = ".sym"
private const val UNITY_SYMBOLS_DEFAULT_DIR_NAME = "StagingArea"
private const val UNITY_LIBRARY_DEFAULT_DIR_NAME = "unityLibrary"

/**
 * Finds the symbols of an app exported from Unity: a `symbols` folder, or a `symbols` zip
 * archive extracted under the build dir, in the export's unityLibrary or StagingArea folders.
 */
class UnitySymbolFilesManager(private val sentryLogger: SentryLogger) {

    private val logger = Logger.newLogger(UnitySymbolFilesManager::class.java)

    fun getSymbolsDir(
        rootDir: Directory,
        projectDir: Directory,
        variantInfo: AndroidCompactedVariantData,
        unityConfig: UnityConfig?
    ): UnitySymbolsDir {
        // Search order example: with rootDir /r and projectDir /r/app, the list is /r,
        // /r/unityLibrary, /r/StagingArea, /r/app, /r/app/unityLibrary, /r/app/StagingArea. When
        // both directories are the same, distinct drops the repeats.
        val searchDirs = listOf(rootDir.asFile, projectDir.asFile).flatMap { dir ->
            listOf(dir, File(dir, UNITY_LIBRARY_DEFAULT_DIR_NAME), File(dir, UNITY_SYMBOLS_DEFAULT_DIR_NAME))
        }.distinct()
        searchDirs.map { File(it, UNITY_SYMBOLS_NAME) }.firstOrNull { it.isDirectory && hasSymbolFiles(it) }?.let {
            logger.debug("Unity symbols found in ${it.path}")
            // A folder found in place is returned with false, while an extracted archive below is
            // returned with true.
            return UnitySymbolsDir(it, false)
        }
        // In each folder, a configured archive name is tried before symbols.zip, but folder order
        // takes priority over name order. A null configured name is dropped.
        val archiveNames = listOfNotNull(unityConfig?.symbolsArchiveName, UNITY_SYMBOLS_NAME + UNITY_SYMBOLS_SUFFIX_NAME)
        val archive = searchDirs.flatMap { dir -> archiveNames.map { File(dir, it) } }.firstOrNull { it.isFile }
            ?: return UnitySymbolsDir()
        // Each variant gets its own extraction folder through dirName, so variants do not
        // overwrite each other's symbols.
        val outputDir = File(projectDir.asFile, "build/intermediates/embrace/unity/${variantInfo.dirName}/$UNITY_SYMBOLS_NAME")
        return try {
            extract(archive, outputDir)
            logger.debug("Unity symbols extracted from ${archive.path} to ${outputDir.path}")
            UnitySymbolsDir(outputDir, true)
        } catch (e: IOException) {
            logger.error("Failed extracting Unity symbols from ${archive.path}", e)
            sentryLogger.sendException(e)
            UnitySymbolsDir()
        }
    }

    /**
     * Walks the whole tree, so symbol files in subfolders count. A folder with no symbol files
     * lets the search move on to the next candidate.
     */
    private fun hasSymbolFiles(dir: File) = dir.walkTopDown().any { it.isFile && isSymbolFile(it) }

    private fun extract(archive: File, outputDir: File) {
        // Clears output from an earlier run so only this archive's entries remain.
        outputDir.deleteRecursively()
        ZipInputStream(archive.inputStream().buffered(BUFFER_SIZE)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val target = File(outputDir, entry.name).canonicalFile
                // Entry names that resolve outside outputDir after canonicalization abort with an
                // IOException, which getSymbolsDir catches.
                if (!target.path.startsWith(outputDir.canonicalPath)) {
                    throw IOException("Zip entry outside the target folder: ${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile.mkdirs()
                    target.outputStream().use { zip.copyTo(it, BUFFER_SIZE) }
                }
            }
        }
    }

    companion object Factory {
        /**
         * Reading this before any call to of throws UninitializedPropertyAccessException.
         */
        lateinit var INSTANCE: UnitySymbolFilesManager

        /**
         * Whether a file holds Unity symbols: a 2019+ ".sym.so" or a 2018 IL2CPP ".sym" file.
         */
        fun isSymbolFile(file: File) =
            file.name.endsWith(UNITY_SYMBOL_EXTENSION_2019) || file.name.endsWith(UNITY_SYMBOL_IL2CPP_EXTENSION_2018)

        fun of(sentryLogger: SentryLogger): UnitySymbolFilesManager {
            val instance = UnitySymbolFilesManagerInstanceReference(this)
            // Only the first call creates the instance. Later calls return it and ignore their
            // sentryLogger argument.
            if (!this::INSTANCE.isInitialized) {
                instance.set(UnitySymbolFilesManager(sentryLogger))
            }
            return instance.get() as UnitySymbolFilesManager
        }
    }
}
