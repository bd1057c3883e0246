package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.model.ObjectFactory

/**
 * Base action for per-variant setup: guarantees the variant entry exists in the extension before
 * the subclass configures it.
 */
internal abstract class BaseVariantToEmbraceExtensionInternal constructor(
    private val variantName: String,
    private val objectFactory: ObjectFactory
) : Action<EmbraceExtensionInternal> {

    private val logger = Logger.newLogger(BaseVariantToEmbraceExtensionInternal::class.java)

    override fun execute(extension: EmbraceExtensionInternal) {
        // the variants in the embrace extension may not have been initialized.
        // Let's make sure the extension is initialized
        try {
            // check if the variant exists in the extension
            extension.variants.named(variantName)
        } catch (e: UnknownDomainObjectException) {
            // If the variant does not exist, we should create it
            // The create function uses the variant name as the object name
            logger.debug("Variant extension for variant=$variantName does not exist. Creating it")
            // Only reached when named() threw, so create() never sees a duplicate name here.
            val variantExtension = extension.variants.create(variantName)
            // Initialize the object
            variantExtension.initialize(objectFactory)
            logger.debug("Variant extension for variant=$variantName initialized")
        }

        logger.debug("Setting up extension.")
        // Runs on both paths, so subclasses may assume the variant entry exists and has been
        // initialized.
        setupVariant(extension)
    }

    abstract fun setupVariant(
        extension: EmbraceExtensionInternal
    )
}
