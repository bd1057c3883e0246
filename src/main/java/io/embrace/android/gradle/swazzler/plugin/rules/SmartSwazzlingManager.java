/*
 * Records, per jar, which classes were and were not swazzled, turns that record into stored skip
 * rules, and answers skip queries from rules loaded from storage at construction. Callers feed
 * classes through addSwazzledClass and addUnswazzledClass, then call saveSwazzlingRules to persist
 * them. Meanwhile shouldSkipJar and shouldSkipClass consult only the rules loaded by the
 * constructor, so classes added during this run do not change their answers.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import io.embrace.android.gradle.swazzler.Logger;

import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collects swazzled and unswazzled classes per jar and manages the stored swazzling rules.
 */
@Deprecated
public class SmartSwazzlingManager {
    private static final Logger logger = Logger.newLogger(SmartSwazzlingManager.class);

    /**
     * JarPackage -> set(ClassName)
     */
    private final TreeMap<String, TreeSet<String>> unswazzledElements = new TreeMap<>();
    /**
     * Same jar-to-classes shape as unswazzledElements; on save it only decides which jars keep a
     * per-class list instead of the wildcard.
     */
    private final TreeMap<String, TreeSet<String>> swazzledElements = new TreeMap<>();

    public final SwazzlerRulesStorage swazzlerRulesStorage;

    /**
     * Starts as an empty rule set and is replaced by whatever the storage returns in
     * loadSwazzlingRules; saving does not update it.
     */
    public SwazzlingRules swazzlingRules = new EmptySwazzlingRules();

    SmartSwazzlingManager(SwazzlerRulesStorage swazzlerRulesStorage) {
        this.swazzlerRulesStorage = swazzlerRulesStorage;
        // The logger is handed to the storage before loading, so the load on the next line already
        // has it.
        this.swazzlerRulesStorage.withLogger(logger);
        loadSwazzlingRules();
    }

    /**
     * Add a class name to the list of unswazzled jar.
     *
     * @param jarPackage artifact package the class belongs to
     * @param clazz      class name
     */
    public void addUnswazzledClass(String jarPackage, String clazz) {
        if (jarPackage == null) {
            logger.debug(String.format("Skipping adding class {%s} to unswazzledClassed; null artifact", clazz));
            return;
        }
        try {
            // The first class of a jar creates its set, later classes join it, and a repeated name
            // is absorbed by the set. A null class name makes TreeSet throw, which the catch logs
            // at info level instead of propagating.
            if (unswazzledElements.get(jarPackage) == null) {
                TreeSet<String> clazzes = new TreeSet<>();
                clazzes.add(clazz);
                unswazzledElements.put(jarPackage, clazzes);
            } else {
                unswazzledElements.get(jarPackage).add(clazz);
            }
        } catch (Exception e) {
            logger.info(String.format("Failed updating unswazzled Jar package set {%s} with class {%s}", jarPackage, clazz), e);
        }
    }

    /**
     * Add a class name to the list of swazzled jar.
     *
     * @param jarPackage artifact package the class belongs to
     * @param clazz      class name
     */
    public void addSwazzledClass(String jarPackage, String clazz) {
        if (jarPackage == null) {
            logger.debug(String.format("Skipping adding class {%s} to swazzledClasses; null artifact", clazz));
            return;
        }
        try {
            if (swazzledElements.get(jarPackage) == null) {
                TreeSet<String> clazzes = new TreeSet<>();
                clazzes.add(clazz);
                swazzledElements.put(jarPackage, clazzes);
            } else {
                swazzledElements.get(jarPackage).add(clazz);
            }
        } catch (Exception e) {
            logger.info(String.format("Failed updating swazzled Jar package set {%s} with class {%s}", jarPackage, clazz), e);
        }
    }

    public void deleteSwazzlingRulesFile() {
        swazzlerRulesStorage.deleteSwazzlingRulesFile();
    }

    public void saveSwazzlingRules() {
        // Building the rules rewrites unswazzledElements in place: a jar with unswazzled classes
        // but no entry in swazzledElements gets its set replaced by the single wildcard. For
        // example {jarA: {X}} with no swazzled jarA becomes {jarA: {*}}, which shouldSkipJar then
        // treats as skipping the whole jar.
        SwazzlingRules swazzlingRules = new SwazzlingRules(swazzledElements, unswazzledElements);
        swazzlerRulesStorage.saveSwazzlingRules(swazzlingRules);
    }

    private void loadSwazzlingRules() {
        swazzlingRules = swazzlerRulesStorage.loadSwazzlingRules();
    }

    public boolean shouldSkipJar(String jarInput) {
        return swazzlingRules.shouldSkipJar(jarInput);
    }

    public boolean shouldSkipClass(String jarPackage, String name) {
        return swazzlingRules.shouldSkipClass(jarPackage, name);
    }
}
