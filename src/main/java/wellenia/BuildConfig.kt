/*
 * Compile-time constants for a version string and an environment name, readable without creating
 * an instance.
 */
package wellenia

object BuildConfig {
    const val VERSION: String = "5.18.1"
    const val ENV: String   = "prod"
}
