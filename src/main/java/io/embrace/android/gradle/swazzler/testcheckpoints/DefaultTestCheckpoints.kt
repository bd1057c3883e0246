package io.embrace.android.gradle.swazzler.testcheckpoints

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import java.io.File
import java.io.FileWriter
import java.io.IOException
import org.gradle.api.file.Directory

/**
 * Full implementation of [SwazzlerTestCheckPoints].
 * It writes the results to a local file, once for each checkpoint that is hit during the build.
 *
 * @param rootProjectDir The top level directory of the root project. Used to store the test checkpoints output file
 */
internal class DefaultTestCheckpoints(rootProjectDir: Directory) : SwazzlerTestCheckPoints {

    object DiskWriter {
        /**
         * Every call rewrites the whole file from the full map, so the file always holds all
         * results recorded so far, not just the latest change.
         */
        fun write(info: Map<String, Any>, outputFile: File) {
            val contents = Gson().toJson(info)
            try {
                FileWriter(outputFile).use { it.write(contents) }
            } catch (ioException: IOException) {
                // A failed write is logged and swallowed, so a checkpoint never fails the build;
                // the file then lags behind the map until the next successful write.
                Logger.newLogger(DiskWriter::class.java)
                    .error("Exception for file: ${outputFile.absolutePath}", ioException)
                ioException.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * The name of the final output file, to be written disk of test checkpoints
         */
        const val FILE_NAME = "test_checkpoints.txt"
    }

    /**
     * We use a map not for it's key value properties, but it's flexibility with value types.
     */
    @VisibleForTesting
    val results: MutableMap<String, Any> = mutableMapOf()

    /**
     * Overwrites any earlier value for the key, including a list built by addPropertyItem.
     */
    override fun setProperty(key: String, value: String) {
        results[key] = value
        writeToDisk()
    }

    override fun addPropertyItem(key: String, value: String) {
        // The cast assumes the key was only ever filled by this method; a key first set through
        // setProperty holds a String and the cast fails.
        @Suppress("UNCHECKED_CAST")
        val list = results.computeIfAbsent(key) { mutableListOf<String>() } as MutableList<String>
        // Duplicates are kept, so a task named twice appears twice in its list.
        list.add(value)
        writeToDisk()
    }

    /**
     * Declared after the methods but initialised in the constructor with the other properties, so
     * it is set before any checkpoint can be written.
     */
    private val outputFile = File(rootProjectDir.asFile, FILE_NAME)

    private fun writeToDisk() {
        DiskWriter.write(results, outputFile)
    }
}
