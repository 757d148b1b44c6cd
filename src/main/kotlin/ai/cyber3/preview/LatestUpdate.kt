/*
 * Forwards to Updater.latest, passing its nullable Latest result through unchanged.
 */
package ai.cyber3.preview

suspend fun latestUpdate(): Updater.Latest? {
    return Updater.latest()
}
