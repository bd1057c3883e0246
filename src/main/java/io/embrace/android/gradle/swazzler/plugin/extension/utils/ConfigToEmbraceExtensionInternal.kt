/*
 * Copies the symbol store host URL from the loaded Config onto the Embrace extension when this
 * action runs against it.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action

internal class ConfigToEmbraceExtensionInternal constructor(
    private val config: Config
) : Action<EmbraceExtensionInternal> {
    override fun execute(extension: EmbraceExtensionInternal) {
        extension.symbolStoreHostUrl.set(config.symbolStoreHostUrl)
    }
}
