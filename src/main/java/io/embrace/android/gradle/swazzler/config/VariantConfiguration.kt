/*
 * Holds the settings for one build variant, with every field nullable. Being Serializable, it
 * needs a serializable UnityConfig whenever that field is non-null.
 */
package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import java.io.Serializable

data class VariantConfiguration(val appId: String?, val apiToken: String?,
                                val ndkEnabled: Boolean?, val sdkConfig: String?, val unityConfig: UnityConfig?,
                                val variantName: String?, val variantVersion: String?
) : Serializable
