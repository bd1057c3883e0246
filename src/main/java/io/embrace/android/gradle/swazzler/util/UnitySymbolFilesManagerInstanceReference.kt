/*
 * Gives read and write access to the Factory's INSTANCE property through a property-reference
 * object, delegating both directly to UnitySymbolFilesManager.INSTANCE.
 */
package io.embrace.android.gradle.swazzler.util

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to the lateinit INSTANCE property held by the Factory companion.
internal class UnitySymbolFilesManagerInstanceReference(factory: UnitySymbolFilesManager.Factory) : MutablePropertyReference0Impl(
    factory,
    UnitySymbolFilesManager.Factory::class.java,
    "INSTANCE",
    "getINSTANCE()Lio/embrace/android/gradle/swazzler/util/UnitySymbolFilesManager;",
    0
) {

  override fun get(): Any? = UnitySymbolFilesManager.INSTANCE

  override fun set(value: Any?) {
    // The cast fails for any value that is not a UnitySymbolFilesManager, null included.
    UnitySymbolFilesManager.INSTANCE = value as UnitySymbolFilesManager
  }
}
