/*
 * Compresses one file with Zstandard into a target directory, creating the directory when it is
 * missing. compress streams the input through a fixed buffer into a ZstdOutputStream and returns
 * the written file. On IOException it logs the error, reports it through the SentryLogger property
 * and returns null.
 */
package io.embrace.android.gradle.swazzler.util.compression

import com.github.luben.zstd.ZstdOutputStream
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.gradle.api.provider.Property

class ZstdFileCompressor : FileCompressor {
  private val logger: Logger<Any>

  /**
   * The property is read only on failure, so it is resolved only when an IOException occurs.
   */
  val sentryLoggerProperty: Property<SentryLogger>

  constructor(sentryLoggerProperty: Property<SentryLogger>) {
    this.sentryLoggerProperty = sentryLoggerProperty
    logger = Logger.newLogger(ZstdFileCompressor::class.java)
  }

  override fun compress(inputFile: File, outputDirPath: String): File? {
    logger.debug("About to compress file=" + inputFile.getPath() + " into=" + outputDirPath)
    val outputDir = createOutputDir(outputDirPath)
    val fileName = inputFile.getName()
    // The output keeps the input's file name with no suffix added. For input a.so and directory
    // out, the result is out/a.so, and any existing file there is overwritten.
    val outputFile = File(outputDir, fileName)
    try {
      // Closing the Zstandard stream through use writes the end of the compressed frame, so the
      // file is complete only after this block.
      ZstdOutputStream(FileOutputStream(outputFile)).use { outStream ->
        FileInputStream(inputFile).use { inStream ->
          var length = 0
          val buffer = ByteArray(16384)
          // read returns -1 at end of input, and each pass writes only the length bytes actually
          // read.
          while (inStream.read(buffer).also { length = it } > -1) {
            outStream.write(buffer, 0, length)
          }
          logger.debug("File successfully compressed into: " + outputDirPath + '.')
        }
      }
      return outputFile
    } catch (ex: IOException) {
      logger.error("File Compression Error.", ex)
      sentryLoggerProperty.get().sendException(ex)

      return null
    }
  }

  /**
   * If mkdirs cannot create the folder, opening the output stream later throws an IOException and
   * compress returns null.
   */
  private fun createOutputDir(outputDirPath: String): File {
    val outputDir = File(outputDirPath)
    if (!outputDir.exists()) {
      logger.debug("Output directory with path=" + outputDir.getPath() + " does not exist, will make dirs.")
      outputDir.mkdirs()
    } else {
      logger.debug("Output directory with path=" + outputDir.getPath() + " already exists.")
    }

    return outputDir
  }
}
