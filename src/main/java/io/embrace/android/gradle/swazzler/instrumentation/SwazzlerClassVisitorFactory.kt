package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.objectweb.asm.ClassVisitor

/**
 * Inserts the SDK hooks of the swazzle directives into the app's classes, through AGP's ASM API.
 */
abstract class SwazzlerClassVisitorFactory : AsmClassVisitorFactory<SwazzlerClassVisitorFactory.Params> {

    interface Params : InstrumentationParameters {
        @get:Input
        val logLevel: Property<Logger.EmbraceLogLevel>

        @get:Input
        val disabled: Property<Boolean>

        @get:Input
        val swazzleFilter: Property<SwazzleFilter>

        @get:Input
        val invalidate: Property<Long>

        @get:Input
        val shouldInstrumentOnClick: Property<Boolean>

        @get:Input
        val shouldInstrumentOnLongClick: Property<Boolean>

        @get:Input
        val shouldInstrumentWebview: Property<Boolean>

        @get:Input
        val shouldInstrumentOkHttp: Property<Boolean>

        @get:Input
        val shouldInstrumentVolley: Property<Boolean>

        @get:Input
        val shouldInstrumentFirebaseMessaging: Property<Boolean>
    }

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor =
        nextClassVisitor // Behaviour comes with the issue "Bytecode instrumentation through AGP's ASM API".

    override fun isInstrumentable(classData: ClassData): Boolean =
        false // Behaviour comes with the issue "Bytecode instrumentation through AGP's ASM API".
}
