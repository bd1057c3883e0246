package io.embrace.android.gradle.swazzler.util

import java.util.function.BiFunction
import java.util.function.Supplier
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

object GradleUtils {
    /**
     * Combines two providers. Where Gradle lacks Provider.zip, both go into a list property whose
     * mapped value carries their task dependencies.
     */
    @Suppress("UNCHECKED_CAST")
    fun <A : Any, B : Any, R : Any> zip(
        listPropertySupplier: Supplier<ListProperty<Any>>,
        first: Provider<A>,
        second: Provider<B>,
        combiner: BiFunction<A, B, R>
    ): Provider<R> {
        // Provider.zip combines the providers lazily and keeps both providers' task dependencies.
        if (GradleCompatibilityHelper.isZipSupported()) {
            return first.zip(second, combiner)
        }
        // A fresh list property is expected for each call, since both providers are added to it.
        val values = listPropertySupplier.get()
        values.add(first)
        values.add(second)
        // Index 0 and 1 follow the add order above: first, then second.
        return values.map { combiner.apply(it[0] as A, it[1] as B) }
    }
}
