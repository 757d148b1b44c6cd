/*
 * Calls Updater.installAutoUpdate with false and returns its nullable string unchanged.
 */
package ai.cyber3.preview

suspend fun enableAutoUpdateError(): String? {
    return Updater.installAutoUpdate(false)
}
