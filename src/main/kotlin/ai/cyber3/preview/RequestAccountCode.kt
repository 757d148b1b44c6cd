/*
 * Passes the email to Account.requestCode and returns its nullable string unchanged.
 */
package ai.cyber3.preview

suspend fun requestAccountCode(email: String): String? {
    return Account.requestCode(email)
}
