/*
 * Holds the plugin's settings as lazy Gradle properties made by the injected ObjectFactory:
 * project-wide values sit on the extension itself, and values that differ per variant sit on
 * VariantExtension entries in the variants container. The variants container and every
 * VariantExtension property are lateinit, so the container must be assigned and initialize must
 * run before any of them is read. Reading one earlier throws UninitializedPropertyAccessException.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.util.ProjectType
import javax.inject.Inject
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.file.Directory
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * The plugin's resolved configuration, filled per variant by the actions in extension/utils.
 */
open class EmbraceExtensionInternal @Inject constructor(objects: ObjectFactory) {
    val apiToken: Property<String> = objects.property(String::class.java)
    val symbolStoreHostUrl: Property<String> = objects.property(String::class.java)
    /**
     * javaObjectType gives the boxed java.lang.Boolean, because Boolean::class.java is the
     * primitive boolean, which a Property cannot hold.
     */
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.javaObjectType)
    val projectType: Property<ProjectType> = objects.property(ProjectType::class.java)
    val unitySymbolsDir: Property<UnitySymbolsDir> = objects.property(UnitySymbolsDir::class.java)
    val disableDependencyInjection: Property<Boolean> = objects.property(Boolean::class.javaObjectType)

    /**
     * Assigned from outside this class after construction.
     */
    lateinit var variants: NamedDomainObjectContainer<VariantExtension>

    /**
     * The name given to the constructor is the key the entry is found by in variants.
     */
    open class VariantExtension @Inject constructor(val name: String) {
        lateinit var appId: Property<String>
        lateinit var sdkConfig: Property<String>
        lateinit var unityConfig: Property<UnityConfig>
        lateinit var sentryVariantData: Property<SentryVariantData>
        lateinit var buildId: Property<String>
        lateinit var flavorName: Property<String>
        lateinit var buildTypeName: Property<String>
        lateinit var versionName: Property<String>
        lateinit var dirName: Property<String>
        lateinit var isBuildTypeDebuggable: Property<Boolean>
        lateinit var embraceBuildGeneratedResourcesPath: Property<Directory>

        // Each call creates fresh, unset properties, so a second call drops every value set before
        // it.
        fun initialize(objects: ObjectFactory) {
            appId = objects.property(String::class.java)
            sdkConfig = objects.property(String::class.java)
            unityConfig = objects.property(UnityConfig::class.java)
            sentryVariantData = objects.property(SentryVariantData::class.java)
            buildId = objects.property(String::class.java)
            flavorName = objects.property(String::class.java)
            buildTypeName = objects.property(String::class.java)
            versionName = objects.property(String::class.java)
            dirName = objects.property(String::class.java)
            isBuildTypeDebuggable = objects.property(Boolean::class.javaObjectType)
            // directoryProperty returns a DirectoryProperty, which is a Property<Directory>.
            embraceBuildGeneratedResourcesPath = objects.directoryProperty()
        }
    }
}
