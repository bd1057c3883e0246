/*
 * Gradle extension holding a single property through which a SwazzlerTestCheckPoints
 * implementation is set and read.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

open class TestCheckpointsExtension(objectFactory: ObjectFactory) {

    val testCheckpoints: Property<SwazzlerTestCheckPoints> =
        objectFactory.property(SwazzlerTestCheckPoints::class.java)
}
