package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.GradleVersion.Companion.isAtLeast
import io.embrace.android.gradle.swazzler.util.GradleVersion.Companion.isBelow
import java.util.Collections
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.file.FileCollection
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.HasMultipleValues
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.TaskContainer

/**
 * Helper class to write code compatible between versions of Gradle
 */
object GradleCompatibilityHelper {
    private val logger = Logger.newLogger(this::class.java)

    /**
     * Calls provider.forUseAtConfigurationTime() only on the Gradle versions that require it
     * (6.5 up to, but excluding, 7.4); otherwise returns the provider unchanged.
     */
    fun <T> forUseAtConfigurationTime(provider: Provider<T>): Provider<T> {
        // The range is half-open: 6.5 takes the first branch, 7.4 takes the second.
        return if (isAtLeast(GradleVersion.GRADLE_6_5) && isBelow(GradleVersion.GRADLE_7_4)) {
            logger.debug(
                "Gradle version is between 6.5 and 7.4, we are forced to use provider.forUseAtConfigurationTime."
            )
            provider.forUseAtConfigurationTime()
        } else {
            logger.debug(
                "Gradle version is below 6.5, or greater than 7.4. forUseAtConfigurationTime is either not needed or not supported"
            )
            provider
        }
    }

    /**
     * Returns true if this Gradle version supports the build service API
     */
    fun isBuildServiceSupported(): Boolean {
        return isAtLeast(GradleVersion.GRADLE_6_1)
    }

    fun <T> finalizeValueOnRead(property: Property<T>) {
        if (isAtLeast(GradleVersion.GRADLE_6_1)) {
            property.finalizeValueOnRead()
        }
    }

    fun <T> finalizeProperty(property: Property<T>) {
        // Finalizes the value so that other tasks or plugins cannot overwrite it.
        try {
            // finalizeValueOnRead is a no-op below 6.1 and disallowChanges is a no-op below 5.6,
            // so on 5.6 up to 6.1 only changes are locked.
            finalizeValueOnRead(property)
            disallowChanges(property)
        } catch (e: NoSuchMethodError) {
            logger.warn("Old versions of Gradle do not support some methods like property.disallowChanges(). Not big deal, just notifying")
        }
    }

    fun <T> disallowChanges(property: Property<T>) {
        if (isAtLeast(GradleVersion.GRADLE_5_6)) {
            property.disallowChanges()
        }
    }

    fun <T> finalizeValueOnRead(property: ListProperty<T>) {
        if (isAtLeast(GradleVersion.GRADLE_6_1)) {
            property.finalizeValueOnRead()
        }
    }

    fun <K, V> finalizeValueOnRead(property: MapProperty<K, V>) {
        if (isAtLeast(GradleVersion.GRADLE_6_1)) {
            property.finalizeValueOnRead()
        }
    }

    fun <T> disallowChanges(property: ListProperty<T>) {
        if (isAtLeast(GradleVersion.GRADLE_5_6)) {
            property.disallowChanges()
        }
    }

    fun isZipSupported(): Boolean {
        return isAtLeast(GradleVersion.GRADLE_6_6)
    }

    fun <T> ObjectFactory.domainObjectContainer(
        classType: Class<T>,
        project: Project
    ): NamedDomainObjectContainer<T> {
        // On versions before 5.5, the container is created from the project instead of the
        // ObjectFactory.
        return if (isAtLeast(GradleVersion.GRADLE_5_5)) {
            this.domainObjectContainer(classType)
        } else {
            project.container(classType)
        }
    }

    fun isGradlePropertyAvailable(): Boolean {
        return isAtLeast(GradleVersion.GRADLE_6_2)
    }

    fun <T> orElse(
        thisProvider: Provider<T>,
        elseProvider: Provider<out T>,
        providerFactory: ProviderFactory
    ): Provider<T> =
        providerFactory.provider {
            // The presence check runs lazily, each time the outer provider is queried, so a value
            // set on thisProvider after this call is still picked up.
            if (thisProvider.isPresent) thisProvider else elseProvider
        }.flatMap { it }

    fun isValueSourceAvailable(): Boolean {
        return isAtLeast(GradleVersion.GRADLE_6_1)
    }

    fun <T> add(self: HasMultipleValues<T>, provider: Provider<out T>) {
        if (isGradleAffectedByIssue22331()) {
            // On versions before 8.0, a single-element list is added with addAll instead of
            // passing the provider to add.
            self.addAll(provider.map(Collections::singletonList))
        } else {
            self.add(provider)
        }
    }

    fun <S, T> map(
        provider: Provider<T>,
        providerFactory: ProviderFactory,
        transformer: Transformer<out S?, in T>
    ): Provider<S> {
        return if (isGradleAffectedByIssue7902()) {
            // On versions affected by issue 7902, a null transformer result is turned into a
            // provider with no value through flatMap, rather than being returned from map
            // directly.
            provider.flatMap {
                val transformedResult = transformer.transform(it)
                if (transformedResult == null)
                    providerFactory.provider { null }
                else
                    providerFactory.provider { transformedResult }
            }
        } else {
            provider.map(transformer)
        }
    }

    fun isFileCollectionAvailable() = isAtLeast(GradleVersion.GRADLE_5_3)

    fun Project.fileCollectionFrom(vararg paths: Any): FileCollection {
        return if (isFileCollectionAvailable()) {
            // Both branches receive the vararg array itself, not its spread elements.
            objects.fileCollection().from(paths)
        } else {
            files(paths)
        }
    }

    /**
     * Returns true if this Gradle version is affected by Gradle issue 22331, otherwise false.
     */
    private fun isGradleAffectedByIssue22331() =
        isBelow(GradleVersion.GRADLE_8_0)

    /**
     * Returns true if this Gradle version is affected by Gradle issue 7902, otherwise false.
     */
    private fun isGradleAffectedByIssue7902() =
        isBelow(GradleVersion.GRADLE_6_2)

    private fun mapToFileNew(
        fileCollection: FileCollection
    ): Provider<String> {
        // Going through elements keeps the task dependencies of the collection attached to the
        // resulting provider, so no manual task wiring is needed.
        return fileCollection.elements.map(toSinglePathOrEmptyString())
    }

    private fun mapToFileOld(
        objectFactory: ObjectFactory,
        taskContainer: TaskContainer,
        fileCollection: FileCollection
    ): Provider<String> {

        val tasksDependentOnFileCollection = objectFactory.setProperty(Any::class.java)
        // Build dependencies are resolved with a null task, and each dependency is re-fetched by
        // name so the set property carries those tasks; mapping over it then makes consumers
        // depend on the tasks that produce the files.
        fileCollection.buildDependencies.getDependencies(null).map { task ->
            taskContainer.named(task.name)
        }.forEach {
            tasksDependentOnFileCollection.add(it)
        }

        // The result is computed from the FileCollection when the provider is queried, not from
        // the property's elements; the property only carries the task dependencies.
        return tasksDependentOnFileCollection.map {
            fileCollection
                .singleOrNull()
                ?.absolutePath ?: ""
        }
    }

    private fun toSinglePathOrEmptyString(): Transformer<String, Set<FileSystemLocation>> =
        Transformer { files -> files.singleOrNull()?.asFile?.absolutePath ?: "" }

    /**
     * Maps the given FileCollection to a Provider of a String.
     *
     * In Gradle 5.6 and higher, it retrieves the elements of the FileCollection and maps them
     * to a single path string or an empty string.
     *
     * In Gradle versions lower than 5.6, it creates a set property from the ObjectFactory and adds
     * to it the tasks, looked up in the TaskContainer, that the FileCollection's build depends on.
     * That property is mapped to the absolute path of the single file in the FileCollection, or an
     * empty string if there is no single file or the FileCollection is empty.
     *
     * @param objectFactory The ObjectFactory used in versions lower than Gradle 5.6.
     * @param taskContainer The TaskContainer used in versions lower than Gradle 5.6.
     * @param fileCollection The FileCollection to map.
     */
    fun mapToFile(
        objectFactory: ObjectFactory,
        taskContainer: TaskContainer,
        fileCollection: FileCollection
    ): Provider<String> {
        // Versions from 5.6 on read the collection's elements directly; older versions go through
        // the task-property path.
        return if (isAtLeast(GradleVersion.GRADLE_5_6)) {
            mapToFileNew(fileCollection)
        } else {
            mapToFileOld(objectFactory, taskContainer, fileCollection)
        }
    }
}
