package io.embrace.android.gradle.swazzler.plugin.buildid

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.UuidUtils
import java.util.concurrent.ConcurrentHashMap

internal open class DefaultBuildIdProvider : BuildIdProvider {

    private val logger = Logger.newLogger(DefaultBuildIdProvider::class.java)

    // Variant => BuildId
    private val _buildIdsForVariants = ConcurrentHashMap<String, String>()

    /**
     * computeIfAbsent makes generation atomic per variant: concurrent first calls for one variant
     * all get the same ID and the debug line is logged once.
     */
    override fun getBuildIdFor(variantName: String): String {
        return _buildIdsForVariants.computeIfAbsent(variantName) {
            logger.debug("Storing new build id for variant=$variantName")
            UuidUtils.generateEmbraceUuid()
        }
    }

    override fun getAllBuildIds(): ConcurrentHashMap<String, String> = _buildIdsForVariants
}
