/*
 * Returns Updater.autoTaskInstalled directly, with the same result as
 * autoTaskInstalledAfterEnable.
 */
package ai.cyber3.preview

suspend fun isAutoTaskInstalled(): Boolean {
    return Updater.autoTaskInstalled()
}
