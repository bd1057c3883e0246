package io.embrace.android.gradle.swazzler.plugin.extension

import javax.inject.Inject
import org.gradle.api.Project
import org.gradle.api.provider.Property

/**
 * The `embrace { }` block: the app's configuration when it has no embrace-config.json.
 */
open class EmbraceExtension @Inject constructor(project: Project) {
    val appId: Property<String> = project.objects.property(String::class.java)
    val apiToken: Property<String> = project.objects.property(String::class.java)
    /**
     * The boxed Boolean class is needed, since primitive boolean cannot be the type of a Property.
     */
    val ndkEnabled: Property<Boolean> = project.objects.property(Boolean::class.javaObjectType)

    /** The SDK configuration as JSON text, as the sdk_config object of embrace-config.json. */
    val sdkConfig: Property<String> = project.objects.property(String::class.java)
}
