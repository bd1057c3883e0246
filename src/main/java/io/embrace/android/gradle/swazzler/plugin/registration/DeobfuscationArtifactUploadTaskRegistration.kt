package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.registerTask
import io.embrace.android.gradle.swazzler.util.checkNotNull
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class DeobfuscationArtifactUploadTaskRegistration(
  val project: Project,
  val androidExtension: AppExtension
) : Action<ApplicationVariant> {
  private val logger: Logger<Any> = Logger.newLogger(DeobfuscationArtifactUploadTaskRegistration::class.java)
  /**
   * The lookup runs at construction, so the extension must already be added to the project before
   * this object is created.
   */
  private val embraceExtensionInternal =
    checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

  override fun execute(variant: ApplicationVariant) {
    // This guard keeps repeated calls for the same variant from registering a second upload task.
    if (
      project.isTaskRegistered(
        "deobfuscationArtifactUploadTask",
        variant.name
      )
    ) {
      logger.debug(
        "Deobfuscation artifact upload task found for variant ${variant.name} in the task graph. Skipping task registration."
      )
      // We already registered the task, return
      return
    }

    logger.debug("Starting to register DeobfuscationArtifactUploadTask")
    var registeredTask = false
    // For a variant named release this gives Release, which yields names such as
    // transformClassesAndResourcesWithProguardForRelease and minifyReleaseWithProguard.
    val capitalizedVariant = StringUtils.capitalize(variant.name)
    logger.debug("variant=$capitalizedVariant")

    // Any lookup here may return null, so each result is null-checked before it is used.
    val proguardTaskPre36 =
      project.tryGetTaskProvider(
        String.format("transformClassesAndResourcesWith%sFor%s", "Proguard", capitalizedVariant)
      )
    val proguardTask36 =
      project.tryGetTaskProvider(
        String.format("minify%sWith%s", capitalizedVariant, "Proguard")
      )

    val r8TaskPre36 =
      project.tryGetTaskProvider(
        String.format("transformClassesAndResourcesWith%sFor%s", "R8", capitalizedVariant)
      )

    val r8Task36 =
      project.tryGetTaskProvider(
        String.format("minify%sWith%s", capitalizedVariant, "R8")
      )

    // The order is fixed: Proguard before R8, and the transform-style name before the minify-style
    // name. Only the first match is wired, so at most one upload task is registered per variant.
    if (proguardTaskPre36 != null && proguardTaskPre36.isTaskRegistered()) {
      logger.debug("ProguardTaskPre36 is registered.")
      registeredTask = configureDeobfuscationArtifactUploadTask(proguardTaskPre36, variant)
    } else if (proguardTask36 != null && proguardTask36.isTaskRegistered()) {
      logger.debug("ProguardTask36 is registered.")
      registeredTask = configureDeobfuscationArtifactUploadTask(proguardTask36, variant)
    } else if (r8TaskPre36 != null && r8TaskPre36.isTaskRegistered()) {
      logger.debug("r8TaskPre36 is registered.")
      registeredTask = configureDeobfuscationArtifactUploadTask(r8TaskPre36, variant)
    } else if (r8Task36 != null && r8Task36.isTaskRegistered()) {
      logger.debug("r8Task36 is registered.")
      registeredTask = configureDeobfuscationArtifactUploadTask(r8Task36, variant)
    }

    // If none of the candidates exist, nothing is registered and the only trace is a debug
    // message.
    if (!registeredTask) {
      logger.debug(
        "Missing dependent Gradle task(s). Skipping registration of Gradle task: " +
          "{name=deobfuscationArtifactUploadTask, variant=${variant.name}}."
      )
    } else {
      logger.debug("Successfully registered DeobfuscationArtifactUploadTask")
    }
  }

  private fun configureDeobfuscationArtifactUploadTask(
    nativeObfuscationTask: TaskProvider<Task>,
    variant: ApplicationVariant,
  ): Boolean {

    logger.debug("About to configure Deobfuscation Artifact upload task")
    // The variant's extension entry is looked up here for sentryVariantData and looked up again
    // inside the configuration block.
    val deobfuscationArtifactUploadTask: TaskProvider<DeobfuscationArtifactUploadTask> =
      project.registerTask(
        name = "deobfuscationArtifactUploadTask",
        taskClass = DeobfuscationArtifactUploadTask::class.java,
        variant,
        embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData
      ) {

        it.apiToken.set(embraceExtensionInternal.apiToken)
        val variantExt = embraceExtensionInternal.variants.getByName(variant.name)

        it.appId.set(variantExt.appId)
        it.buildId.set(variantExt.buildId)
        // The mapping is lazy, so the URL and its debug log are only produced when the provider is
        // read. The host and endpoint path are joined as they are, with no separator added.
        it.urlSymbolUpload.set(embraceExtensionInternal.symbolStoreHostUrl.map { host ->
          val url = "$host${EmbraceEndpoint.PROGUARD.url}"
          logger.debug("Deobfuscation task registration, urlSymbolUpload=$url")

          url
        })

        it.buildInfoInputDirectory.set(project.layout.buildDirectory)
      }

    deobfuscationArtifactUploadTask.configure {
      logger.debug("Starting to configure DeobfuscationArtifactUploadTask")

      // dependsOn orders the upload after minification when the upload task is requested directly.
      it.dependsOn(nativeObfuscationTask)
      logger.debug("DeobfuscationArtifactUploadTask now depends on task=${nativeObfuscationTask.name}")
    }

    nativeObfuscationTask.configure {
      logger.debug("Starting to configure task=${it.name}")

      // finalizedBy makes the upload run whenever the minification task runs, even if the upload
      // task was not requested.
      it.finalizedBy(deobfuscationArtifactUploadTask)
      logger.debug("Task=${it.name} now is finalizedBy DeobfuscationArtifactUploadTask")
    }

    logger.info(
      "Successfully registered Gradle task: " +
        "{name=${deobfuscationArtifactUploadTask.name}, variant=${variant.name}}."
    )

    // This method always returns true. The false case in execute comes only from finding no
    // candidate task.
    return true
  }
}
