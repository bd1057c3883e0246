/*
 * Declares a single-method contract for compressing a file into a directory.
 */
package io.embrace.android.gradle.swazzler.util.compression

import java.io.File

/**
 * As a fun interface it can be given as a lambda. The nullable return lets implementations signal
 * failure.
 */
fun interface FileCompressor {
  fun compress(inputFile: File, outputDirPath: String): File?
}
