/*
 * Rewrites a URL onto the base read from the c3.server system property: everything after the
 * scheme, from its first slash or question mark on, is appended to the trimmed base.
 */
package ai.cyber3.preview

/**
 * Trimite un URL extern către serverul dat de proprietatea de sistem `c3.server`
 * (de ex. `http://127.0.0.1:8787`): calea și query-ul rămân, schema, gazda și portul vin din ea.
 * Fără proprietate, URL-ul rămâne neschimbat. Citită la fiecare apel, deci la construirea URL-ului.
 */
fun serverUrl(url: String): String {
    val base = System.getProperty("c3.server")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return url
    val rest = url.substringAfter("://", url)
    val i = rest.indexOfFirst { it == '/' || it == '?' }
    return base + (if (i < 0) "" else rest.substring(i))
}
