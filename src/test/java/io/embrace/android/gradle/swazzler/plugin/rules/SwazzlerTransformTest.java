/*
 * Tests SwazzlerTransform end to end by compiling small Java sources at test time, packing one
 * compiled class into a jar, and calling the transform twice through dynamic-proxy fakes of the
 * AGP transform interfaces. The first run must put a hook call ahead of a listener's own onClick
 * body and write a rules file for the debug variant that names the library jar. The second run,
 * with that rules file in place, must copy the jar byte for byte. Each output lands under a temp
 * out directory, named after its input's name.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import static org.junit.jupiter.api.Assertions.*;

import com.android.build.api.transform.*;
import com.android.build.api.transform.QualifiedContent.Scope;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirectivesConfigKt;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzlerTransformTest {
    /**
     * Serves as the jar input's name, as the key expected in the rules JSON, and, through
     * getContentLocation, as the output jar's file name.
     */
    private static final String LIB = "com.example:lib:1.0";
    @TempDir
    Path temp;

    @Test
    void hookRunsBeforeOriginalAndSecondRunCopiesJarTheRulesMarkEmpty() throws Exception {
        Path app = compile("app", "android/view/View",
                "package android.view; public class View { public interface OnClickListener { void onClick(View v); } }",
                "io/embrace/android/embracesdk/ViewSwazzledHooks", "package io.embrace.android.embracesdk; public class ViewSwazzledHooks {"
                        + " public static java.util.List<String> calls = new java.util.ArrayList<>(); public static class OnClickListener {"
                        + " public static void _preOnClick(Object l, android.view.View v) { calls.add(\"hook\"); } } }",
                "com/example/Listener", "package com.example; public class Listener implements android.view.View.OnClickListener {"
                        + " public void onClick(android.view.View v) { io.embrace.android.embracesdk.ViewSwazzledHooks.calls.add(\"original\"); } }");
        Path jar = temp.resolve("lib.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            JarEntry entry = new JarEntry("com/example/lib/Plain.class");
            entry.setTime(315532800000L);
            out.putNextEntry(entry);
            out.write(Files.readAllBytes(compile("lib", "com/example/lib/Plain", "package com.example.lib; public class Plain {}")
                    .resolve("com/example/lib/Plain.class")));
        }
        List<Map<String, Object>> directives = SwazzleDirectivesConfigKt.getSwazzleDirectives().stream()
                .map(SwazzleDirective::getDirective).collect(Collectors.toList());
        // The config supplier turns on the android.view.View$OnClickListener directive and gives
        // empty lists for disabled variants and the class skip list.
        SwazzlerTransform transform = new SwazzlerTransform(directives, "$swazzle", () -> temp.resolve("rules").toFile(), List::of,
                () -> Map.of("android.view.View$OnClickListener", true, SwazzlerTransform.DISABLED_VARIANTS, List.of(),
                        SwazzlerTransform.CLASS_SKIP_LIST, List.of(), SwazzlerTransform.FORCE_INCREMENTAL_OVERWRITE, false));
        Path out = temp.resolve("out");
        Path outJar = out.resolve(LIB + ".jar");

        run(transform, app, jar, out);
        // Only out/app is on this loader's path, so the transformed Listener is the one loaded;
        // calls is a static in this loader's own copy of the hooks class, so it starts empty.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{out.resolve("app").toUri().toURL()})) {
            Object listener = loader.loadClass("com.example.Listener").getConstructor().newInstance();
            // The cast passes one null View argument rather than a null varargs array; neither the
            // hook nor the original reads v.
            listener.getClass().getMethod("onClick", loader.loadClass("android.view.View")).invoke(listener, (Object) null);
            assertEquals(List.of("hook", "original"),
                    loader.loadClass("io.embrace.android.embracesdk.ViewSwazzledHooks").getField("calls").get(null));
        }
        // The jar holds only Plain, which the test expects to be recorded under the jar's name
        // with "*".
        assertEquals("{\"v\":2,\"r\":{\"" + LIB + "\":[\"*\"]}}", Files.readString(temp.resolve("rules/debug.json")));
        // Swazzling rewrites a jar with new entry times; a skipped jar is the input's bytes.
        assertFalse(Arrays.equals(Files.readAllBytes(jar), Files.readAllBytes(outJar)));

        // Same transform and inputs as before, but rules/debug.json now exists; the output goes to
        // the same path as in the first run, so equal bytes show the jar was copied this time.
        run(transform, app, jar, out);
        assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(outJar));
    }

    /**
     * Sources come in pairs of class path and source text, so an odd count throws at sources[i +
     * 1]; each is written under name-src and compiled into temp/name.
     */
    private Path compile(String name, String... sources) throws Exception {
        List<String> args = new ArrayList<>(List.of("--release", "11", "-d", temp.resolve(name).toString()));
        for (int i = 0; i < sources.length; i += 2) {
            Path file = temp.resolve(name + "-src/" + sources[i] + ".java");
            Files.createDirectories(file.getParent());
            args.add(Files.writeString(file, sources[i + 1]).toString());
        }
        // Null streams send compiler output to the console; a nonzero exit code fails the test
        // here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return temp.resolve(name);
    }

    /** Calls the transform the way AGP does, for a full run of variant debug. */
    private static void run(SwazzlerTransform transform, Path dir, Path jar, Path out) throws Exception {
        // The jar is marked NOTCHANGED while isIncremental is false, so the transform must handle
        // it as part of a full run.
        Set<QualifiedContent.ContentType> classes = Set.of(QualifiedContent.DefaultContentType.CLASSES);
        Object input = fake(TransformInput.class, out,
                "getDirectoryInputs", List.of(fake(DirectoryInput.class, out, "getName", "app", "getFile", dir.toFile(),
                        "getScopes", Set.of(Scope.PROJECT), "getContentTypes", classes)),
                "getJarInputs", List.of(fake(JarInput.class, out, "getName", LIB, "getFile", jar.toFile(),
                        "getScopes", Set.of(Scope.EXTERNAL_LIBRARIES), "getContentTypes", classes, "getStatus", Status.NOTCHANGED)));
        transform.transform(fake(TransformInvocation.class, out, "getContext", fake(Context.class, out, "getVariantName", "debug"),
                "getInputs", List.of(input), "getReferencedInputs", List.of(), "isIncremental", false,
                "getOutputProvider", fake(TransformOutputProvider.class, out)));
    }

    /** Answers each getter from the name-value pairs; the output provider puts content under out. */
    private static <T> T fake(Class<T> type, Path out, Object... answers) {
        // Any method not listed returns null from this map, which throws a NullPointerException
        // for a primitive return type such as isIncremental's, so each primitive getter the
        // transform calls must be given.
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) {
            map.put(answers[i], answers[i + 1]);
        }
        // For getContentLocation(name, types, scopes, format), args[0] is the name and args[3] the
        // format, so the directory goes to out/app and the jar to out/com.example:lib:1.0.jar.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                method.getName().equals("getContentLocation")
                        ? out.resolve(args[0] + (args[3] == Format.JAR ? ".jar" : "")).toFile() : map.get(method.getName())));
    }
}
