package io.embrace.android.gradle.swazzler.plugin.registration

import java.util.concurrent.Callable

/**
 * Supplies an empty folder name.
 */
internal object EmptyFolderCallable : Callable<String> {
    /**
     * Supplies an empty name as a fallback, so the resolved mapping path ends at the mapping root.
     */
    override fun call(): String {
        return ""
    }
}
