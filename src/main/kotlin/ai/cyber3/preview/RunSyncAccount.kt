/*
 * Runs syncAccount on the AppState receiver, so callers can launch it by this name.
 */
package ai.cyber3.preview

suspend fun AppState.runSyncAccount() {
    syncAccount()
}
