/*
 * Forwards the email and code to Account.verify and returns its nullable string as is.
 */
package ai.cyber3.preview

suspend fun verifyAccount(email: String, code: String): String? {
    return Account.verify(email, code)
}
