/*
 * Packs a Config into serializable parameter objects that DefaultDependencyInjectionProvider later
 * turns back into a Config with the same symbol store host URL.
 */
package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.config.Config
import java.io.Serializable

fun buildDependencyInjectionParams(config: Config): Array<DependencyInjectionParams>{
    return arrayOf(buildConfigParams(config = config))
}

private fun buildConfigParams(config: Config): ConfigParams {
    return ConfigParams(symbolStoreHostUrl = config.symbolStoreHostUrl)
}

interface DependencyInjectionParams : Serializable {
}
