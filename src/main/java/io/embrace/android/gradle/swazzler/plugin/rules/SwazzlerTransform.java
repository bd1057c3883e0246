package io.embrace.android.gradle.swazzler.plugin.rules;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransformException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.ClassFile;

/**
 * Swazzles the app's classes through AGP's legacy Transform API: every input is copied to its
 * output, and the classes a switched-on directive targets get its method bodies and constructor
 * code. The smart swazzling rules of the previous run let it copy jars that hold nothing to swazzle
 * without reading them.
 */
@Deprecated
public class SwazzlerTransform extends Transform {
    private static final Logger logger = Logger.newLogger(SwazzlerTransform.class);

    /** Settings keys besides the directive targets, whose values switch their directive on or off. */
    public static final String DISABLED_VARIANTS = "disabledSwazzlingVariants";
    public static final String CLASS_SKIP_LIST = "classSkipList";
    public static final String FORCE_INCREMENTAL_OVERWRITE = "forceIncrementalOverwrite";
    /**
     * Replaced verbatim in each directive body by the renamed original method's name.
     */
    private static final String METHOD_PLACEHOLDER = "$.METHOD";

    /**
     * Each directive has an "interface" or "class" target and may have "init" with a "post-body",
     * and a "methods" list whose entries have a name, signature and body. All directives count
     * when recording rules; only the switched-on ones are applied.
     */
    private final List<Map<String, Object>> directives;
    private final String methodSuffix;
    private final Supplier<File> rulesDir;
    private final Supplier<List<File>> bootClasspath;
    private final Supplier<Map<String, Object>> settings;

    /**
     * @param settings read when the transform runs; they are also its parameter inputs, so AGP
     *                 runs it in full when they change
     */
    public SwazzlerTransform(List<Map<String, Object>> directives, String methodSuffix, Supplier<File> rulesDir,
                             Supplier<List<File>> bootClasspath, Supplier<Map<String, Object>> settings) {
        this.directives = directives;
        this.methodSuffix = methodSuffix;
        this.rulesDir = rulesDir;
        this.bootClasspath = bootClasspath;
        this.settings = settings;
    }

    @Override
    public String getName() {
        // AGP builds the task name from this, for example
        // transformClassesWithEmbraceSwazzlerForRelease.
        return "embraceSwazzler";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        // Only class content is requested.
        return Set.of(QualifiedContent.DefaultContentType.CLASSES);
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        // These scopes are consumed, so every input in them must be written to an output. An input
        // that isn't written is missing from the app.
        return EnumSet.of(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS,
                QualifiedContent.Scope.EXTERNAL_LIBRARIES);
    }

    @Override
    public Map<String, Object> getParameterInputs() {
        // A copy, so replacing the flag never touches the supplier's map.
        Map<String, Object> inputs = new HashMap<>(settings.get());
        // A forced overwrite changes the inputs on every build, so AGP runs the transform in full.
        if (Boolean.TRUE.equals(inputs.get(FORCE_INCREMENTAL_OVERWRITE))) {
            // Only the reported inputs get the timestamp; transform() reads the settings itself
            // and still sees a Boolean.
            inputs.put(FORCE_INCREMENTAL_OVERWRITE, System.currentTimeMillis());
        }
        return inputs;
    }

    @Override
    public boolean isIncremental() {
        // AGP may still call a non-incremental run; transform() checks invocation.isIncremental().
        return true;
    }

    @Override
    public void transform(TransformInvocation invocation) throws IOException {
        // A fresh map from the supplier, separate from the one in getParameterInputs.
        Map<String, Object> settings = this.settings.get();
        String variant = invocation.getContext().getVariantName();
        boolean overwrite = Boolean.TRUE.equals(settings.get(FORCE_INCREMENTAL_OVERWRITE));
        boolean incremental = invocation.isIncremental();
        TransformOutputProvider output = invocation.getOutputProvider();
        if (!incremental) {
            // A full run rewrites every input, so clearing first leaves no output from an input
            // that is gone.
            output.deleteAll();
        }
        Run run = null;
        // DISABLED_VARIANTS must be present as a List; a missing key throws NullPointerException.
        if (!((List<?>) settings.get(DISABLED_VARIANTS)).contains(variant)) {
            // One rules file per variant, for example release.json in the rules directory.
            SwazzlerRulesStorage storage = new SwazzlerRulesStorage(new File(rulesDir.get(), variant + ".json"));
            // Forcing the overwrite swazzles every class anew, whatever the stored rules say.
            if (overwrite) {
                // Deleted before the manager is built on this storage.
                storage.deleteSwazzlingRulesFile();
            }
            run = new Run(new SmartSwazzlingManager(storage), settings, invocation);
        } else {
            logger.info(String.format("Swazzling is disabled for variant %s; classes are copied as they are.", variant));
        }
        for (TransformInput input : invocation.getInputs()) {
            for (DirectoryInput dir : input.getDirectoryInputs()) {
                // The output mirrors each directory input.
                File out = output.getContentLocation(dir.getName(), dir.getContentTypes(), dir.getScopes(), Format.DIRECTORY);
                Map<File, Status> files;
                if (incremental) {
                    // Only the files that changed since the last run, each with its status.
                    files = dir.getChangedFiles();
                } else {
                    try (Stream<Path> walk = Files.walk(dir.getFile().toPath())) {
                        // A full run treats every regular file as added. Walk paths are unique, so
                        // toMap never meets a duplicate key.
                        files = walk.filter(Files::isRegularFile).collect(Collectors.toMap(Path::toFile, p -> Status.ADDED));
                    }
                }
                for (Map.Entry<File, Status> file : files.entrySet()) {
                    // Keeps the relative path: com/a/B.class under the input becomes com/a/B.class
                    // under the output.
                    Path target = out.toPath().resolve(dir.getFile().toPath().relativize(file.getKey().toPath()));
                    if (file.getValue() == Status.REMOVED) {
                        Files.deleteIfExists(target);
                    } else if (file.getValue() != Status.NOTCHANGED && file.getKey().isFile()) {
                        // Directories among the changed entries are skipped; their files create
                        // them here.
                        Files.createDirectories(target.getParent());
                        byte[] bytes = Files.readAllBytes(file.getKey().toPath());
                        // Non-class files are copied as they are. Directory classes pass a null
                        // artifact, so they are never recorded in the rules.
                        Files.write(target, run != null && target.toString().endsWith(".class") ? run.swazzle(bytes, null) : bytes);
                    }
                }
            }
            for (JarInput jar : input.getJarInputs()) {
                // An unchanged jar keeps its output from the previous run.
                if (incremental && jar.getStatus() == Status.NOTCHANGED) {
                    continue;
                }
                File out = output.getContentLocation(jar.getName(), jar.getContentTypes(), jar.getScopes(), Format.JAR);
                // For a removed jar this deletion is all that happens. Otherwise it clears the way
                // for Files.copy, which has no REPLACE_EXISTING.
                Files.deleteIfExists(out.toPath());
                if (jar.getStatus() != Status.REMOVED) {
                    Files.createDirectories(out.getParentFile().toPath());
                    // Swazzling is disabled for this variant, so the jar is copied byte for byte.
                    if (run == null) {
                        Files.copy(jar.getFile().toPath(), out.toPath());
                    } else {
                        run.swazzleJar(jar, out);
                    }
                }
            }
        }
        // An incremental run sees only the changed inputs, too few to replace the stored rules.
        if (run != null && !incremental) {
            run.manager.saveSwazzlingRules();
        }
    }

    /**
     * One variant's swazzling: the class pool, the switched-on directives and the rules.
     */
    private final class Run {
        private final SmartSwazzlingManager manager;
        private final SwazzleFilter filter;
        private final List<Map<String, Object>> switchedOn = new ArrayList<>();
        /**
         * Starts without the system path, so appendSystemPath can put the JVM's classes last.
         */
        private final ClassPool pool = new ClassPool(false);

        @SuppressWarnings("unchecked")
        Run(SmartSwazzlingManager manager, Map<String, Object> settings, TransformInvocation invocation) {
            this.manager = manager;
            // CLASS_SKIP_LIST must hold a List of Strings.
            this.filter = new SwazzleFilter((List<String>) settings.get(CLASS_SKIP_LIST), SwazzleFilter.Kind.CLASS);
            for (Map<String, Object> directive : directives) {
                // A directive is on only when its target's setting is TRUE; a missing or
                // non-Boolean value counts as off.
                if (Boolean.TRUE.equals(settings.get(target(directive)))) {
                    switchedOn.add(directive);
                }
            }
            List<File> classpath = new ArrayList<>();
            // Referenced inputs are only on the class path for resolving ancestors; they are never
            // copied out.
            for (TransformInput input : concat(invocation.getInputs(), invocation.getReferencedInputs())) {
                input.getDirectoryInputs().forEach(dir -> classpath.add(dir.getFile()));
                input.getJarInputs().forEach(jar -> classpath.add(jar.getFile()));
            }
            // The Android boot class path comes before the JVM's, so that android.jar's classes win.
            classpath.addAll(bootClasspath.get());
            // Missing files are skipped. A file that exists but can't be opened fails the build.
            for (File file : classpath) {
                try {
                    if (file.exists()) {
                        pool.appendClassPath(file.getAbsolutePath());
                    }
                } catch (NotFoundException e) {
                    throw new SwazzleTransformException(String.format("%s could not be read for swazzling.", file), e);
                }
            }
            // The JVM's classes come last, after every input and the boot class path.
            pool.appendSystemPath();
        }

        /**
         * Only external libraries are kept in the rules: their names carry the artifact's version,
         * so their content can't change under the same name.
         */
        void swazzleJar(JarInput jar, File out) throws IOException {
            // Only external libraries carry an artifact. Project and subproject jars pass null, so
            // the rules neither skip nor record them.
            String artifact = jar.getScopes().contains(QualifiedContent.Scope.EXTERNAL_LIBRARIES) ? jar.getName() : null;
            if (artifact != null && manager.shouldSkipJar(artifact)) {
                logger.debug(String.format("Jar %s holds nothing to swazzle; it is copied as it is.", artifact));
                // The whole jar is recorded under "*" in the new rules.
                manager.addUnswazzledClass(artifact, "*");
                // The caller already deleted out, so REPLACE_EXISTING only matters if that ever
                // changes.
                Files.copy(jar.getFile().toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            // With verify false, jar signatures are not checked while reading.
            try (JarInputStream in = new JarInputStream(Files.newInputStream(jar.getFile().toPath()), false);
                 JarOutputStream jarOut = new JarOutputStream(Files.newOutputStream(out.toPath()))) {
                // JarInputStream reads the manifest apart from the entries.
                if (in.getManifest() != null) {
                    // Written as the first entry, where JarInputStream looks for it when the jar
                    // is read again.
                    jarOut.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
                    in.getManifest().write(jarOut);
                }
                for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
                    // Reads only the current entry.
                    byte[] bytes = in.readAllBytes();
                    String name = entry.getName();
                    if (name.endsWith(".class")) {
                        // "com/a/B$C.class" becomes "com.a.B$C".
                        String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                        // A class the stored rules skip is copied unchanged and recorded again, so
                        // the new rules keep it.
                        if (artifact != null && manager.shouldSkipClass(artifact, className)) {
                            manager.addUnswazzledClass(artifact, className);
                        } else {
                            bytes = swazzle(bytes, artifact);
                        }
                    }
                    // A new entry with just the name; the original entry's time, compression
                    // method and extra fields are not kept.
                    jarOut.putNextEntry(new JarEntry(name));
                    jarOut.write(bytes);
                }
            }
        }

        /**
         * Returns the class with the switched-on directives that target it applied, or the bytes as
         * they are when none applies or the class can't be compiled against the class path.
         * The class is recorded for the rules by whether any directive targets it, whatever the
         * switches, so a switch turned on later never meets a jar the rules skip.
         */
        byte[] swazzle(byte[] bytes, String artifact) throws IOException {
            // makeClass puts the class in the pool, replacing any class of the same name. The
            // detach in finally takes it out again, so the pool doesn't grow and later lookups of
            // that name go back to the class path.
            CtClass ctClass = pool.makeClass(new ByteArrayInputStream(bytes));
            String className = ctClass.getName();
            try {
                Set<String> ancestors = new HashSet<>();
                collectAncestors(ctClass.getClassFile2(), ancestors);
                if (artifact != null) {
                    if (directives.stream().anyMatch(d -> ancestors.contains(target(d)))) {
                        manager.addSwazzledClass(artifact, className);
                    } else {
                        manager.addUnswazzledClass(artifact, className);
                    }
                }
                // Checked after recording, so a class on the skip list is still recorded by its
                // ancestors.
                if (filter.shouldSkip(className)) {
                    return bytes;
                }
                boolean changed = false;
                for (Map<String, Object> directive : switchedOn) {
                    if (ancestors.contains(target(directive))) {
                        // |= doesn't short-circuit, so every matching directive is applied.
                        changed |= apply(ctClass, directive);
                    }
                }
                // A class no directive changed keeps its exact original bytes.
                return changed ? ctClass.toBytecode() : bytes;
            } catch (NotFoundException | CannotCompileException e) {
                logger.warn(String.format("Class %s could not be swazzled; it is kept as it was.", className), e);
                return bytes;
            } finally {
                ctClass.detach();
            }
        }

        /**
         * Names of the class, its superclasses and interfaces, read from the class files found in
         * the pool; the walk stops at a class that isn't there, such as android.jar's here.
         */
        private void collectAncestors(ClassFile classFile, Set<String> ancestors) {
            ancestors.add(classFile.getName());
            List<String> parents = new ArrayList<>(List.of(classFile.getInterfaces()));
            if (classFile.getSuperclass() != null) {
                parents.add(classFile.getSuperclass());
            }
            for (String parent : parents) {
                CtClass ctClass = pool.getOrNull(parent);
                if (ctClass == null) {
                    // A parent the pool can't find is kept by name, but its own parents are not
                    // reached.
                    ancestors.add(parent);
                } else if (!ancestors.contains(parent)) {
                    collectAncestors(ctClass.getClassFile2(), ancestors);
                }
            }
        }

        /**
         * The original method is renamed with the suffix and made private, so that an override's
         * own renamed method never stands in for it; the directive's body takes its place and calls
         * it through $.METHOD.
         */
        @SuppressWarnings("unchecked")
        private boolean apply(CtClass ctClass, Map<String, Object> directive) throws NotFoundException, CannotCompileException {
            boolean changed = false;
            Map<String, String> init = (Map<String, String>) directive.get("init");
            if (init != null) {
                // Goes into every declared constructor, including one that delegates through
                // this(...).
                for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
                    // insertAfter runs the code at the end of the body, on a normal return only.
                    constructor.insertAfter(init.get("post-body"));
                    changed = true;
                }
            }
            for (Map<String, String> method : (List<Map<String, String>>) directive.getOrDefault("methods", List.of())) {
                for (CtMethod original : ctClass.getDeclaredMethods()) {
                    // Matches the exact name and JVM descriptor, such as "(Landroid/view/View;)V".
                    // Abstract and native methods have no body to move, so they are skipped.
                    if (!original.getName().equals(method.get("name")) || !original.getSignature().equals(method.get("signature"))
                            || (original.getModifiers() & (Modifier.ABSTRACT | Modifier.NATIVE)) != 0) {
                        continue;
                    }
                    String renamed = method.get("name") + methodSuffix;
                    original.setName(renamed);
                    // setPrivate clears public and protected before setting private.
                    original.setModifiers(Modifier.setPrivate(original.getModifiers()));
                    // The new method keeps the original's name and must be a full method
                    // declaration compiled against ctClass.
                    ctClass.addMethod(CtNewMethod.make(method.get("body").replace(METHOD_PLACEHOLDER, renamed), ctClass));
                    changed = true;
                }
            }
            return changed;
        }
    }

    private static String target(Map<String, Object> directive) {
        // "interface" wins over "class"; the result is null when neither key is present.
        return (String) directive.getOrDefault("interface", directive.get("class"));
    }

    /**
     * The inputs come before the referenced inputs, so the app's own classes are found first on
     * the class path.
     */
    private static Collection<TransformInput> concat(Collection<TransformInput> a, Collection<TransformInput> b) {
        List<TransformInput> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }
}
