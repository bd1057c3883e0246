package io.embrace.android.gradle.swazzler.config.unity

import java.io.File
import java.io.Serializable

/**
 * The folder holding a Unity export's symbols, if one was found, and whether it was extracted from
 * a zip archive.
 */
data class UnitySymbolsDir(
    val unitySymbolsDir: File? = null,
    val isFromZip: Boolean = false
) : Serializable {
    /**
     * False for a null folder, a missing path or a plain file.
     */
    fun isDirPresent() = unitySymbolsDir?.isDirectory == true
}
