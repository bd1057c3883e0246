package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.ClassData
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective
import io.embrace.android.gradle.swazzler.config.swazzle.swazzleDirectives
import org.objectweb.asm.Type

/**
 * The static hook call that opens a directive body, e.g. `a.b.Hooks.Inner._pre(this, view);`:
 * owner `a/b/Hooks$Inner`, method `_pre`, returning void. An argument is the index of a parameter
 * of the instrumented method, or -1 for `this`.
 */
internal class HookCall(val owner: String, val name: String, val args: List<Int>, argTypes: List<Type>) {
    /**
     * Hooks always return void, so the descriptor comes from the arguments alone. For (this, View)
     * on target a.Foo it is (La/Foo;Landroid/view/View;)V.
     */
    val descriptor: String = Type.getMethodDescriptor(Type.VOID_TYPE, *argTypes.toTypedArray())
}

/**
 * A swazzle directive read into what the bytecode needs: the targeted interface or class (dotted
 * name), the hook of each method (keyed by name + descriptor) and the hook run after constructors.
 */
internal class HookDirective(
    val target: String,
    private val isInterface: Boolean,
    val methods: Map<String, HookCall>,
    val postInit: HookCall?
) {
    /** An interface targets its implementers; a class targets itself and its subclasses. */
    fun targets(classData: ClassData): Boolean =
        if (isInterface) {
            target in classData.interfaces
        } else {
            classData.className == target || target in classData.superClasses
        }
}

/**
 * Parsed once, on first use, and shared by every class visited.
 */
internal val hookDirectives: List<HookDirective> by lazy { swazzleDirectives.map { it.toHookDirective() } }

@Suppress("UNCHECKED_CAST")
private fun SwazzleDirective.toHookDirective(): HookDirective {
    // A directive with neither key fails this cast.
    val target = (directive["interface"] ?: directive["class"]) as String
    val thisType = Type.getObjectType(target.replace('.', '/'))
    val methods = (directive["methods"] as List<Map<String, String>>).associate { method ->
        val signature = method.getValue("signature")
        val body = method.getValue("body")
        // Parameter names of the body's declaration, e.g. "android.view.View view" -> "view".
        val names = body.substringBefore('{').substringAfter('(').substringBefore(')')
            .split(',').map { it.trim().substringAfterLast(' ') }.filter { it.isNotEmpty() }
        // Keyed the way visitMethod sees a method, e.g. "onClick" + "(Landroid/view/View;)V".
        method.getValue("name") + signature to
            parseCall(body.substringAfter('{'), thisType, names, Type.getArgumentTypes(signature))
    }
    // A post-body has no declared parameters, so its hook can take only this.
    val postInit = (directive["init"] as Map<String, String>?)?.get("post-body")
        ?.let { parseCall(it.substringAfter('{'), thisType, emptyList(), emptyArray()) }
    return HookDirective(target, "interface" in directive, methods, postInit)
}

private fun parseCall(statements: String, thisType: Type, names: List<String>, types: Array<Type>): HookCall {
    // Only the first statement becomes the hook call.
    val call = statements.substringBefore(';')
    val path = call.substringBefore('(').trim().split('.')
    // Segments from the first upper-case one on are a class and its nested classes.
    val firstClass = path.indexOfFirst { it.first().isUpperCase() }
    val owner = (path.take(firstClass) + path.subList(firstClass, path.size - 1).joinToString("$")).joinToString("/")
    // Each argument must be this or a parameter name from the body's declaration. The index is the
    // position of that parameter in the instrumented method.
    val args = call.substringAfter('(').substringBeforeLast(')').split(',').map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { arg -> if (arg == "this") -1 else names.indexOf(arg).also { check(it >= 0) { "Unknown argument $arg in $call" } } }
    return HookCall(owner, path.last(), args, args.map { if (it < 0) thisType else types[it] })
}
