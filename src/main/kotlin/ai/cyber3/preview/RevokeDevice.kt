/*
 * Suspending wrapper that returns the Boolean from Account.revoke for the given id.
 */
package ai.cyber3.preview

suspend fun revokeDevice(id: String): Boolean = Account.revoke(id)
