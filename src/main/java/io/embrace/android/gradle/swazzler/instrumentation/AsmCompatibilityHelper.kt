/*
 * Wires the class visitor factory into AGP's variant API. registerAsmFactory runs a callback for
 * each app variant, and inside that callback setAsmFramesComputationMode and transformClassesWith
 * are called on the variant. Both calls go through one reflective invoke that picks the receiver
 * by the running AGP version. Any reflective failure becomes a
 * TransformClassesWithReflectionException that names the method and the AGP version.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.util.AgpVersion
import org.gradle.api.Project

/**
 * Reaches AGP's instrumentation API. AGP 7.2 and later hold it on `variant.instrumentation`,
 * AGP 7.0 and 7.1 on the variant itself, so the calls go through reflection.
 */
object AsmCompatibilityHelper {

    fun shouldUseASM(project: Project): Boolean = project.getUseAsmTransformApi()

    /**
     * Calls back once for each variant of the app.
     */
    fun registerAsmFactory(project: Project, callback: (Variant) -> Unit) {
        val androidComponents = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
        // selector().all() matches every variant, so the callback runs for each one.
        androidComponents.onVariants(androidComponents.selector().all()) { callback(it) }
    }

    fun setAsmFramesComputationMode(variant: Variant, mode: FramesComputationMode) {
        // The parameter type array must match the declared signature exactly, because getMethod
        // does not find a method by a subtype of its parameter.
        invoke(variant, "setAsmFramesComputationMode", arrayOf(FramesComputationMode::class.java), mode)
    }

    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        project: Project,
        configure: (SwazzlerClassVisitorFactory.Params) -> Unit
    ) {
        project.logger.debug("Registering ${SwazzlerClassVisitorFactory::class.java.simpleName} for ${variant.name}")
        // Passes the factory class, the scope and the configure lambda as a Function1; AGP calls
        // that lambda to fill the factory's Params.
        invoke(
            variant,
            "transformClassesWith",
            arrayOf(Class::class.java, InstrumentationScope::class.java, Function1::class.java),
            SwazzlerClassVisitorFactory::class.java,
            scope,
            configure
        )
    }

    private fun invoke(variant: Variant, name: String, types: Array<Class<*>>, vararg args: Any) {
        try {
            // Methods are looked up on AGP's public interfaces: the implementing classes may not
            // be accessible.
            if (AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0)) {
                val instrumentation = Variant::class.java.getMethod("getInstrumentation").invoke(variant)
                Class.forName("com.android.build.api.variant.Instrumentation")
                    .getMethod(name, *types).invoke(instrumentation, *args)
            } else {
                Variant::class.java.getMethod(name, *types).invoke(variant, *args)
            }
        } catch (e: ReflectiveOperationException) {
            // ReflectiveOperationException also covers InvocationTargetException, so an exception
            // thrown inside AGP's own method ends here too and is kept as the cause.
            throw TransformClassesWithReflectionException("Failed calling $name on AGP ${AgpVersion.CURRENT}", e)
        }
    }
}
