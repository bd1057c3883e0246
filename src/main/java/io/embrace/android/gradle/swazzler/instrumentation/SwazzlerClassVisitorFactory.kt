/*
 * AGP asks isInstrumentable for each class, and calls createClassVisitor for those that pass. Both
 * use directivesFor, which reads the Params, turns the per-feature switches into a map keyed by
 * directive target, and keeps the parsed hook directives that are switched on and match the
 * class's type hierarchy. The visitor wraps a method's visitor once for each directive that hooks
 * that method. Each wrapper adds a static call on entry, or for a constructor a call before each
 * plain return.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import io.embrace.android.gradle.swazzler.config.swazzle.directiveSwitches
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.AdviceAdapter
import org.objectweb.asm.commons.Method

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

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val directives = directivesFor(classContext.currentClassData)
        logger.debug("Instrumenting ${classContext.currentClassData.className} for ${directives.joinToString { it.target }}")
        return SwazzlerClassVisitor(nextClassVisitor, directives)
    }

    override fun isInstrumentable(classData: ClassData): Boolean = directivesFor(classData).isNotEmpty()

    /** The switched-on directives that target the class; none for a disabled variant or a skipped class. */
    private fun directivesFor(classData: ClassData): List<HookDirective> {
        val params = parameters.get()
        // Sets the static level shared by every Logger on each call, before any early return, so
        // the class's debug message follows this variant's level.
        Logger.setEmbraceLogLevel(params.logLevel.get().name)
        // A disabled variant or a class on the skip list gets no directives, so isInstrumentable
        // is false and AGP leaves the class as it is.
        if (params.disabled.get() || params.swazzleFilter.get().shouldSkip(classData.className)) {
            return emptyList()
        }
        val switches = with(params) {
            directiveSwitches(
                shouldInstrumentOnClick, shouldInstrumentOnLongClick, shouldInstrumentWebview,
                shouldInstrumentOkHttp, shouldInstrumentVolley, shouldInstrumentFirebaseMessaging
            )
        }
        // A target missing from the switch map, or switched off, is dropped, since only a switch
        // value of true passes the filter.
        return hookDirectives.filter { switches[it.target]?.get() == true && it.targets(classData) }
    }

    private companion object {
        val logger = Logger.newLogger(SwazzlerClassVisitorFactory::class.java)
    }
}

/**
 * Calls each directive's hook at the start of the method it names, and at the end of every
 * constructor for an init post-body hook.
 */
private class SwazzlerClassVisitor(next: ClassVisitor, private val directives: List<HookDirective>) :
    ClassVisitor(Opcodes.ASM9, next) {

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        // Each matching directive wraps the visitor built so far, so two directives that hook the
        // same method both get their call.
        var visitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        for (directive in directives) {
            val atStart = directive.methods[name + descriptor]
            // A post-init hook applies to every constructor of the class, whatever its descriptor.
            val atEnd = if (name == "<init>") directive.postInit else null
            if (atStart != null || atEnd != null) {
                visitor = object : AdviceAdapter(Opcodes.ASM9, visitor, access, name, descriptor) {
                    // For a constructor, AdviceAdapter calls this only after the super or this
                    // constructor call, so a hook never receives an uninitialised this.
                    override fun onMethodEnter() {
                        atStart?.let { call(it) }
                    }

                    override fun onMethodExit(opcode: Int) {
                        // Only a plain RETURN triggers the post-init hook, so an exit through
                        // ATHROW skips it; constructors return void, so no other return opcode
                        // occurs.
                        if (opcode == RETURN) atEnd?.let { call(it) }
                    }

                    private fun call(hook: HookCall) {
                        // -1 loads this, and any other value loads that parameter of the
                        // instrumented method. For example, args [-1, 0] push this and then the
                        // first parameter, matching the descriptor built from the same list.
                        hook.args.forEach { if (it < 0) loadThis() else loadArg(it) }
                        invokeStatic(Type.getObjectType(hook.owner), Method(hook.name, hook.descriptor))
                    }
                }
            }
        }
        return visitor
    }
}
