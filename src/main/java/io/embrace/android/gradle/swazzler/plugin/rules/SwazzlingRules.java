package io.embrace.android.gradle.swazzler.plugin.rules;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import io.embrace.android.gradle.swazzler.Logger;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Basic implementation for a swazzling rule stored in json format.
 */
@Deprecated
public class SwazzlingRules {

    private static final String RULES_VERSION_KEY = "v";
    private static final String RULES_KEY = "r";
    private static final String JAR_WILDCARD = "*";
    private static final Logger logger = Logger.newLogger(SwazzlingRules.class);

    @SerializedName(RULES_VERSION_KEY)
    private final int version = 2;

    /**
     * JarPackage -> set(ClassName)
     */
    @SerializedName(RULES_KEY)
    private final TreeMap<String, TreeSet<String>> swazzlingRules;

    /**
     * Constructor for swazzling rules.
     *
     * @param swazzledElements   the jars and classes that were swazzled
     * @param unswazzledElements the jars and classes that should be skipped
     */
    SwazzlingRules(TreeMap<String, TreeSet<String>> swazzledElements,
                   TreeMap<String, TreeSet<String>> unswazzledElements) {
        //Jars with unswazzled classes and no swazzled class at all are replaced by the wildcard,
        //meaning the whole jar will be skipped.
        for (Map.Entry<String, TreeSet<String>> artifact : unswazzledElements.entrySet()) {
            // A jar with any swazzled class keeps its explicit class list; only jars with no
            // swazzled class at all collapse to the wildcard.
            if (!swazzledElements.containsKey(artifact.getKey())) {
                artifact.getValue().clear();
                artifact.getValue().add(JAR_WILDCARD);
            }
        }

        this.swazzlingRules = unswazzledElements;
    }

    public boolean shouldSkipJar(String jarInput) {
        // A jar is skipped whole only when its set is exactly the wildcard, so a class literally
        // named "*" among others does not skip the jar.
        return swazzlingRules.containsKey(jarInput) && swazzlingRules.get(jarInput).size() == 1
                && swazzlingRules.get(jarInput).contains(JAR_WILDCARD);
    }

    public boolean shouldSkipClass(String jarPackage, String name) {
        // A class is skipped if it is listed for its jar, or if its whole jar is skipped.
        return swazzlingRules.containsKey(jarPackage) && swazzlingRules.get(jarPackage).contains(name)
                || shouldSkipJar(jarPackage);
    }

    /**
     * Deserializer for the swazzling rules. Serialization is left for default serialization
     */
    static class SwazzlingRulesDeserializer implements JsonDeserializer<SwazzlingRules> {
        @Override
        public SwazzlingRules deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject rules = json.getAsJsonObject();

            // Files without the version key use the older format; returning null tells the caller
            // no usable rules were read.
            if (!rules.has(RULES_VERSION_KEY)) {
                logger.warn("Warning: deprecated swazzling rules detected. The smart swazzling is disabled. Please clean the current swazzling rules and generate new ones to align to the new api.");
                return null;
            }

            // A fresh Gson without this deserializer is used, so this call does not recurse back
            // into this method.
            return new Gson().fromJson(rules, SwazzlingRules.class);
        }
    }
}
