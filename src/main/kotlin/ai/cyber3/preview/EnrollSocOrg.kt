/*
 * Suspending wrapper that passes the code to SocAgent.enroll and returns its nullable string as
 * is.
 */
package ai.cyber3.preview

suspend fun enrollSocOrg(code: String): String? = SocAgent.enroll(code)
