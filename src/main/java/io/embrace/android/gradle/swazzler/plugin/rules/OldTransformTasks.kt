package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project

/**
 * Swazzles the app's classes through AGP's legacy Transform API.
 */
fun registerOldTransformTasks(
    project: Project,
    androidExtension: AppExtension,
    swazzlerExtension: SwazzlerExtension,
    config: Config
) {
    // Behaviour comes with the issue "Legacy Transform API swazzling when embrace.useAsmTransformApi=false".
}
