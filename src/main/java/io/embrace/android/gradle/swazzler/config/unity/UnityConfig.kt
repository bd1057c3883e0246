package io.embrace.android.gradle.swazzler.config.unity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The `unity` object of embrace-config.json: where a Unity export keeps its symbols, when not in
 * the default places.
 */
data class UnityConfig(
    /** Name of the symbols archive (.zip) beside the export, e.g. "MyGame-1.0-v1.symbols.zip". */
    @SerializedName("symbols_archive_name") val symbolsArchiveName: String? = null
) : Serializable
