/*
 * Reports whether the auto task is installed, by delegating to Updater.autoTaskInstalled.
 */
package ai.cyber3.preview

suspend fun autoTaskInstalledAfterEnable(): Boolean {
    return Updater.autoTaskInstalled()
}
