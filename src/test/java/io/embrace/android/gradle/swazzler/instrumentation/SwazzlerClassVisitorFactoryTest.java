/*
 * Writes small Java sources, compiles them with the system compiler into the temp dir, and feeds
 * the class files to SwazzlerClassVisitorFactory. Its parameters, class data and context are
 * reflection proxies answering from maps. trace reads an instrumented method back with ASM as a
 * string of local-variable instructions, calls and returns. The test checks that each hook call
 * sits at the start of its method, or for a constructor just before its return. The last
 * assertions change one parameter at a time to see which classes isInstrumentable rejects.
 */
package io.embrace.android.gradle.swazzler.instrumentation;

import static org.junit.jupiter.api.Assertions.*;

import com.android.build.api.instrumentation.*;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.util.*;
import java.util.function.Function;
import org.gradle.api.provider.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.*;

/** Runs the factory as AGP does, on classes compiled against stand-ins of the Android, OkHttp and Firebase types. */
class SwazzlerClassVisitorFactoryTest {
    /**
     * Pairs of fully qualified name and class body. The package is taken from the name, so each
     * body declares only its simple name.
     */
    private static final String[] SOURCES = {
        "android.view.View", "public class View { public interface OnClickListener { void onClick(View v); } }",
        "android.graphics.Bitmap", "public class Bitmap {}",
        "android.webkit.WebView", "public class WebView {}",
        "android.webkit.WebViewClient", "public class WebViewClient {}",
        "okhttp3.OkHttpClient", "public class OkHttpClient { public static class Builder { public OkHttpClient build() { return null; } } }",
        "com.google.firebase.messaging.RemoteMessage", "public class RemoteMessage {}",
        "com.google.firebase.messaging.FirebaseMessagingService", "public class FirebaseMessagingService {}",
        "app.Click", "public class Click implements android.view.View.OnClickListener { public void onClick(android.view.View v) { v.hashCode(); } }",
        "app.Web", "public class Web extends android.webkit.WebViewClient { public void onPageStarted(android.webkit.WebView v, String u, android.graphics.Bitmap f) {} }",
        "app.Push", "public class Push extends com.google.firebase.messaging.FirebaseMessagingService { public void onMessageReceived(com.google.firebase.messaging.RemoteMessage m) {} }",
    };
    private static final String SDK = "io/embrace/android/embracesdk/";
    /**
     * Owner prefix of the OkHttp hooks. It ends in '.', so a method name and descriptor are
     * appended directly.
     */
    private static final String OKHTTP = SDK + "okhttp3/swazzle/callback/okhttp3/OkHttpClient$Builder.";

    @TempDir
    Path dir;

    @Test
    void insertsHooksWhereTheDirectivesSayWhenSwitchedOn() throws Exception {
        // -d writes the class files under dir in package folders, where instrument() later reads
        // them.
        List<String> args = new ArrayList<>(List.of("-d", dir.toString()));
        // Steps through the name/body pairs two at a time; android.view.View becomes
        // src/android/view/View.java with "package android.view; " prepended.
        for (int i = 0; i < SOURCES.length; i += 2) {
            Path file = dir.resolve("src/" + SOURCES[i].replace('.', '/') + ".java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "package " + SOURCES[i].substring(0, SOURCES[i].lastIndexOf('.')) + "; " + SOURCES[i + 1]);
            args.add(file.toString());
        }
        // The run call returns 0 when compilation succeeds, and null streams mean the compiler
        // uses the standard ones.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

        // Class data names use dots, with '$' for nested types, as in the OnClickListener
        // interface.
        ClassData click = data("app.Click", List.of("android.view.View$OnClickListener"));
        ClassData web = data("app.Web", List.of(), "android.webkit.WebViewClient");
        ClassData builder = data("okhttp3.OkHttpClient$Builder", List.of());
        ClassData push = data("app.Push", List.of(), "com.google.firebase.messaging.FirebaseMessagingService");
        // onClick must begin by loading this and the view and calling the pre-hook; the load1
        // after the call is the original body's use of the view.
        assertTrue(trace(click, "onClick").startsWith("load0 load1 " + SDK
                + "ViewSwazzledHooks$OnClickListener._preOnClick(Landroid/view/View$OnClickListener;Landroid/view/View;)V load1 "));
        assertTrue(trace(web, "onPageStarted").startsWith("load1 load2 load3 " + SDK
                + "WebViewClientSwazzledHooks._preOnPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V "));
        // The hook for build() runs at method entry, while the constructor hook is called just
        // before the constructor returns.
        assertTrue(trace(builder, "build").startsWith("load0 " + OKHTTP + "_preBuild(Lokhttp3/OkHttpClient$Builder;)V "));
        assertTrue(trace(builder, "<init>").endsWith(" load0 " + OKHTTP + "_constructorOnPostBody(Lokhttp3/OkHttpClient$Builder;)V return "));
        // The messaging hook receives only the message in slot 1, not the service instance.
        assertTrue(trace(push, "onMessageReceived").startsWith("load1 " + SDK
                + "fcm/swazzle/callback/com/android/fcm/FirebaseSwazzledHooks._onMessageReceived(Lcom/google/firebase/messaging/RemoteMessage;)V "));

        // With onClick instrumentation off, the click listener is rejected but the messaging
        // service is still accepted.
        assertFalse(factory(Map.of("getShouldInstrumentOnClick", false)).isInstrumentable(click));
        assertTrue(factory(Map.of("getShouldInstrumentOnClick", false)).isInstrumentable(push));
        // A CLASS filter listing "app" makes app.Web not instrumentable.
        assertFalse(factory(Map.of("getSwazzleFilter", new SwazzleFilter(List.of("app"), SwazzleFilter.Kind.CLASS))).isInstrumentable(web));
        // The disabled flag rejects even the OkHttp builder.
        assertFalse(factory(Map.of("getDisabled", true)).isInstrumentable(builder));
    }

    /**
     * Instruments one class with the default parameters and fails if the factory would skip it.
     * COMPUTE_FRAMES has ASM recompute stack map frames after the hooks are inserted.
     */
    private byte[] instrument(ClassData data) throws Exception {
        SwazzlerClassVisitorFactory factory = factory(Map.of());
        assertTrue(factory.isInstrumentable(data), data.getClassName());
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        new ClassReader(Files.readAllBytes(dir.resolve(data.getClassName().replace('.', '/') + ".class")))
                .accept(factory.createClassVisitor(proxy(ClassContext.class, m -> data), writer), 0);
        return writer.toByteArray();
    }

    /** The loads, calls and returns of a method after instrumentation, read back with ASM. */
    private String trace(ClassData data, String method) throws Exception {
        StringBuilder trace = new StringBuilder();
        // SKIP_DEBUG drops line numbers and local variable names, so only instructions are
        // recorded, and returning null skips every method other than the one asked for.
        new ClassReader(instrument(data)).accept(new ClassVisitor(Opcodes.ASM9) {
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                return !name.equals(method) ? null : new MethodVisitor(Opcodes.ASM9) {
                    // Records the slot of each local-variable instruction as load<slot>, for
                    // example load0 for this.
                    public void visitVarInsn(int opcode, int var) { trace.append("load" + var + " "); }
                    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) { trace.append(owner + "." + name + desc + " "); }
                    // Of the zero-operand instructions, only RETURN is written to the trace.
                    public void visitInsn(int opcode) { trace.append(opcode == Opcodes.RETURN ? "return " : ""); }
                };
            }
        }, ClassReader.SKIP_DEBUG);
        return trace.toString();
    }

    /**
     * The default parameters are WARN log level, not disabled, and an empty CLASS filter.
     * Overrides replace defaults by getter name, and any getter not in the map returns a property
     * holding true, so unlisted boolean switches read as on.
     */
    private static SwazzlerClassVisitorFactory factory(Map<String, Object> overrides) {
        Map<String, Object> values = new HashMap<>(Map.of("getLogLevel", Logger.EmbraceLogLevel.WARN, "getDisabled", false,
                "getSwazzleFilter", new SwazzleFilter(List.of(), SwazzleFilter.Kind.CLASS)));
        values.putAll(overrides);
        SwazzlerClassVisitorFactory.Params params = proxy(SwazzlerClassVisitorFactory.Params.class,
                m -> property(values.getOrDefault(m.getName(), true)));
        // Implements only getParameters and getInstrumentationContext, the two getters the test
        // supplies; settings reach the factory through getParameters.
        return new SwazzlerClassVisitorFactory() {
            public Property<Params> getParameters() { return property(params); }
            public InstrumentationContext getInstrumentationContext() { return null; }
        };
    }

    /**
     * ClassData answers getClassName, getInterfaces and getSuperClasses from the map, and returns
     * null for any other method.
     */
    private static ClassData data(String name, List<String> interfaces, String... superClasses) {
        Map<String, Object> values = Map.of("getClassName", name, "getInterfaces", interfaces, "getSuperClasses", List.of(superClasses));
        return proxy(ClassData.class, m -> values.get(m.getName()));
    }

    /**
     * Every Property method, get included, returns value, so the proxy acts as a fixed value.
     */
    private static <T> Property<T> property(Object value) {
        return proxy(Property.class, m -> value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<?> type, Function<java.lang.reflect.Method, Object> answer) {
        // Each call, including Object methods such as toString, is passed to answer with only its
        // Method, and the arguments are ignored.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> answer.apply(m));
    }
}
