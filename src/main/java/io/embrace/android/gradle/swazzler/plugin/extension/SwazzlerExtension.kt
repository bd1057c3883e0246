package io.embrace.android.gradle.swazzler.plugin.extension

import javax.inject.Inject
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/**
 * The `swazzler { }` block: which hooks are inserted, into what, and what the plugin adds.
 */
open class SwazzlerExtension @Inject constructor(project: Project) {
    private val objects = project.objects

    /**
     * Every flag has a convention, so get() never fails when the build script leaves it unset. An
     * explicit value overrides the convention.
     */
    private fun flag(default: Boolean): Property<Boolean> =
        objects.property(Boolean::class.javaObjectType).convention(default)

    val instrumentOnClick: Property<Boolean> = flag(true)
    val instrumentOnLongClick: Property<Boolean> = flag(true)
    val instrumentWebview: Property<Boolean> = flag(true)
    val instrumentOkHttp: Property<Boolean> = flag(true)
    val instrumentVolley: Property<Boolean> = flag(true)
    val instrumentFirebaseMessaging: Property<Boolean> = flag(true)

    /** Classes, or package prefixes, that are never instrumented. */
    val classSkipList: ListProperty<String> =
        objects.listProperty(String::class.java).convention(emptyList())

    /** Variants whose classes are not instrumented at all. */
    val disabledSwazzlingVariants: ListProperty<String> =
        objects.listProperty(String::class.java).convention(emptyList())

    /**
     * These three are off unless the build script turns them on.
     */
    val forceIncrementalOverwrite: Property<Boolean> = flag(false)
    val disableDependencyInjection: Property<Boolean> = flag(false)
    val disableRNBundleRetriever: Property<Boolean> = flag(false)

    /**
     * An exact, case-sensitive match on the full variant name: "release" doesn't match
     * "freeRelease".
     */
    fun isSwazzlingDisabled(variantName: String): Boolean =
        disabledSwazzlingVariants.get().contains(variantName)
}
