package io.embrace.android.gradle.swazzler.plugin.rules;

import java.util.TreeMap;

/**
 * Rules that skip nothing, used when no usable rules were stored.
 */
@Deprecated
public class EmptySwazzlingRules extends SwazzlingRules {
    /**
     * Package-private, so only the rules package creates it, with both maps empty.
     */
    EmptySwazzlingRules() {
        super(new TreeMap<>(), new TreeMap<>());
    }
}
