/*
 * Builds a SwazzlerTransform from the directives, the method suffix, the rules directory, the boot
 * class path and a settings supplier, and registers it on the app extension. Each argument the
 * transform reads later is passed as a lambda, so project values are resolved when the transform
 * runs rather than when this function is called.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.swazzle.directiveSwitches
import io.embrace.android.gradle.swazzler.config.swazzle.swazzleDirectives
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project

/**
 * Swazzles the app's classes through AGP's legacy Transform API.
 */
@Suppress("Deprecation")
fun registerOldTransformTasks(
    project: Project,
    androidExtension: AppExtension,
    swazzlerExtension: SwazzlerExtension,
    config: Config
) {
    // Each directive is switched by the name it targets.
    val switches = with(swazzlerExtension) {
        directiveSwitches(
            instrumentOnClick, instrumentOnLongClick, instrumentWebview,
            instrumentOkHttp, instrumentVolley, instrumentFirebaseMessaging
        )
    }
    // The directory is still a provider here, and it is resolved only when the transform asks for
    // it.
    val rulesDir = project.layout.buildDirectory.dir("intermediates/embrace/swazzling-rules")
    androidExtension.registerTransform(
        SwazzlerTransform(
            swazzleDirectives.map { it.directive },
            config.swazzlerMethodSuffix,
            { rulesDir.get().asFile },
            { androidExtension.bootClasspath },
            {
                // The settings are read again on every call, so the current property values become
                // the transform's parameter inputs. The three extra keys are added after the
                // switches, so with + they replace any switch entry that has the same key.
                // SwazzlerTransform casts the two lists to List and compares the overwrite flag
                // with Boolean.TRUE, which matches the types that get() returns here.
                switches.mapValues { it.value.get() } + mapOf(
                    SwazzlerTransform.DISABLED_VARIANTS to swazzlerExtension.disabledSwazzlingVariants.get(),
                    SwazzlerTransform.CLASS_SKIP_LIST to swazzlerExtension.classSkipList.get(),
                    SwazzlerTransform.FORCE_INCREMENTAL_OVERWRITE to swazzlerExtension.forceIncrementalOverwrite.get()
                )
            }
        )
    )
}
