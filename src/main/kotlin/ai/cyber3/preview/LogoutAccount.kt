/*
 * Delegates to Account.logout and suspends until that call completes.
 */
package ai.cyber3.preview

suspend fun logoutAccount() {
    Account.logout()
}
