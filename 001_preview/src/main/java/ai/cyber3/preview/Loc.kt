package ai.cyber3.preview

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.Locale

// Languages a user can switch to. `ro` is the source language; the others are translated from the static
// tables below.
val SUPPORTED = listOf("ro", "en", "es", "it", "de", "fr", "ru", "zh")
val LANG_NAMES = linkedMapOf("ro" to "Română", "en" to "English", "es" to "Español", "it" to "Italiano", "de" to "Deutsch", "fr" to "Français", "ru" to "Русский", "zh" to "中文")

private val langFile: File = Brand.langFile
/**
 * Top-level properties initialise in order, so langFile must stay above this line for detectLang
 * to read it.
 */
private val _lang = mutableStateOf(detectLang())

val LANG: String get() = _lang.value

private fun detectLang(): String {
    // A missing or unreadable file gives "", which is not in SUPPORTED and falls through.
    val saved = runCatching { if (langFile.exists()) langFile.readText().trim() else "" }.getOrDefault("")
    if (saved in SUPPORTED) return saved
    val sys = Locale.getDefault().language.lowercase()
    // For example, a system locale of "pt" gives "en".
    return if (sys in SUPPORTED) sys else "en"
}

/** Switch language for now only, without saving the choice. */
fun setLangTemp(l: String) {
    if (l in SUPPORTED) _lang.value = l
}

/** Switch language (no restart): updates every localised string live. */
fun setLang(l: String) {
    // A failed write is ignored, so the choice still applies until the program exits.
    if (l in SUPPORTED && l != _lang.value) { _lang.value = l; runCatching { langFile.writeText(l) } }
}

/**
 * Translate a Romanian UI string using the static tables. Unknown/`ro` source falls back to the Romanian text
 * unchanged (so a missing key never shows blank — it shows Romanian instead).
 */
fun t(ro: String): String {
    // Reading LANG reads Compose state, so callers re-render when the language changes.
    if (LANG == "ro") return ro
    return TR[LANG]?.get(ro) ?: ro
}

private val TR: Map<String, Map<String, String>> by lazy { mapOf(
    "en" to EN,
    "zh" to ZH,
    "ru" to RU,
    "es" to ES,
    "de" to DE,
    "fr" to FR,
    "it" to IT,
) }
