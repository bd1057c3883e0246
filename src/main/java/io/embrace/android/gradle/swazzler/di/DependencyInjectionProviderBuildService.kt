/*
 * Exposes the dependency provider as a Gradle build service, so one set of services can be shared
 * across tasks in a build. Every call is forwarded to a DefaultDependencyInjectionProvider that is
 * built lazily from the service parameters on first use. Because the service is AutoCloseable,
 * Gradle calls close when it is done with it, and close routes to tearDown.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import okhttp3.OkHttpClient
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class DependencyInjectionProviderBuildService : DependencyInjectionProvider,
                                                          BuildService<DependencyInjectionProviderBuildService.Params>,
                                                          AutoCloseable {

    interface Params : BuildServiceParameters {
        val dependencyInjectionParams: ListProperty<DependencyInjectionParams>
    }

    private val delegate: DefaultDependencyInjectionProvider by lazy { initializeDelegateDependencyInjectionProvider() }

    override fun getOkHttpClient() = delegate.getOkHttpClient()

    override fun getConfig() = delegate.getConfig()

    override fun getGson() = delegate.getGson()

    override fun getBuildDataSender() = delegate.getBuildDataSender()

    override fun tearDown() {
        delegate.tearDown()
    }

    @VisibleForTesting
    protected open fun initializeDelegateDependencyInjectionProvider(): DefaultDependencyInjectionProvider {
        val dependencyInjectionProvider : DefaultDependencyInjectionProvider
        // An unset list and an empty list both give a provider with the default Config.
        if(parameters.dependencyInjectionParams.isPresent){
            val paramsList = parameters.dependencyInjectionParams.get()
            dependencyInjectionProvider =
                DefaultDependencyInjectionProvider(* paramsList.toTypedArray())
        }else{
            dependencyInjectionProvider = DefaultDependencyInjectionProvider()
        }


        return dependencyInjectionProvider
    }

    /**
     * Touches the lazy delegate, so closing an unused service still constructs it before tearing
     * it down.
     */
    override fun close() {
        tearDown()
    }
}
