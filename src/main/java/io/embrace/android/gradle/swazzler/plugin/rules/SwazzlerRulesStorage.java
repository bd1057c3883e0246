/*
 * Reads, writes and deletes a single JSON file of SwazzlingRules. Every failure is logged as a
 * warning rather than thrown, and loading falls back to EmptySwazzlingRules, so a broken or
 * missing file means that nothing is skipped.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the swazzling rules of a variant between builds, as JSON in the build dir.
 */
@Deprecated
public class SwazzlerRulesStorage {
    /**
     * SwazzlerTransform creates one storage per variant, with a file named after the variant plus
     * .json.
     */
    private final File rulesFile;
    private Logger logger = Logger.newLogger(SwazzlerRulesStorage.class);

    public SwazzlerRulesStorage(File rulesFile) {
        this.rulesFile = rulesFile;
    }

    /**
     * Replaces the default logger for all later warnings.
     */
    public void withLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Falls back to rules that skip nothing when there is no file or it holds no usable rules.
     */
    public SwazzlingRules loadSwazzlingRules() {
        // isFile is false both for a missing path and for a directory.
        if (!rulesFile.isFile()) {
            return new EmptySwazzlingRules();
        }
        try {
            // Loading goes through the custom SwazzlingRulesDeserializer, while saving uses plain
            // Gson serialization.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(SwazzlingRules.class, new SwazzlingRules.SwazzlingRulesDeserializer())
                    .create();
            String json = new String(Files.readAllBytes(rulesFile.toPath()), StandardCharsets.UTF_8);
            SwazzlingRules rules = gson.fromJson(json, SwazzlingRules.class);
            // Gson returns null for empty input or a JSON null, and that case also falls back to
            // empty rules.
            return rules != null ? rules : new EmptySwazzlingRules();
        } catch (Exception e) {
            logger.warn(String.format("Swazzling rules in %s could not be read; nothing will be skipped.", rulesFile), e);
            return new EmptySwazzlingRules();
        }
    }

    public void saveSwazzlingRules(SwazzlingRules swazzlingRules) {
        try {
            Files.createDirectories(rulesFile.getParentFile().toPath());
            // Files.write truncates an existing file, so the new rules replace the old ones
            // completely.
            Files.write(rulesFile.toPath(), new Gson().toJson(swazzlingRules).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warn(String.format("Swazzling rules could not be saved to %s.", rulesFile), e);
        }
    }

    public void deleteSwazzlingRulesFile() {
        // A missing file is not an error, and a failed delete only logs a warning, which leaves
        // the old rules in place for the next load.
        if (rulesFile.exists() && !rulesFile.delete()) {
            logger.warn(String.format("Swazzling rules file %s could not be deleted.", rulesFile));
        }
    }
}
