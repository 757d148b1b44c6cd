package ai.cyber3.preview

import androidx.compose.runtime.mutableStateOf
import java.util.Locale

// Languages a user can switch to. `ro` is the source language; the others are translated from the static
// tables below.
val SUPPORTED = listOf("ro", "en", "es", "it", "de", "fr", "ru", "zh", "ar", "fa", "he")

// limbile cu scriere dreapta-la-stanga (RTL)
val RTL_LANGS = setOf("ar", "fa", "he")

fun isRtl(): Boolean = LANG in RTL_LANGS

val LANG_NAMES = linkedMapOf(
    "ro" to "Română", "en" to "English", "es" to "Español", "it" to "Italiano",
    "de" to "Deutsch", "fr" to "Français", "ru" to "Русский", "zh" to "中文",
    "ar" to "العربية", "fa" to "فارسی", "he" to "עברית"
)

private val langFile = Brand.langFile

/**
 * Top-level properties initialise in order, so langFile must stay above this line for detectLang
 * to read it.
 */
private val _lang = mutableStateOf(detectLang())

private fun detectLang(): String {
    val saved = runCatching {
        if (langFile.exists()) langFile.readText().trim() else ""
    }.getOrDefault("")
    // A saved choice overrides the system locale. A missing, unreadable or unsupported file gives
    // a value that falls through to the locale, then to English.
    if (saved in SUPPORTED) return saved
    // Java may report Hebrew as the legacy code "iw", so it is mapped to "he" to match SUPPORTED.
    val sys = Locale.getDefault().language.lowercase().let { if (it == "iw") "he" else it }
    return if (sys in SUPPORTED) sys else "en"
}

val LANG: String get() = _lang.value

// preview: schimbă limba DOAR temporar (nu salva)
/** Switch language for now only, without saving the choice. */
@Suppress("unused")
fun setLangTemp(l: String) { if (l in SUPPORTED) _lang.value = l }

/** Switch language (no restart): updates every localised string live. */
fun setLang(l: String) {
    // Unsupported codes are ignored, and the file is written only on a real change. A failed write
    // keeps the new language for this run only.
    if (l !in SUPPORTED || l == _lang.value) return
    _lang.value = l
    runCatching { langFile.writeText(l) }
}

/**
 * Translate a Romanian UI string using the static tables. Unknown/`ro` source falls back to the Romanian text
 * unchanged (so a missing key never shows blank — it shows Romanian instead).
 */
fun t(ro: String): String {
    // Reading LANG reads Compose state, so callers re-render when the language changes.
    // Romanian text is the lookup key, so it is returned unchanged.
    if (LANG == "ro") return ro
    TR[LANG]?.get(ro)?.let { return it }
    // fallback: dicționarul VZX pe limbă, apoi EN, apoi VZX pe EN, apoi originalul
    return VZX[LANG]?.get(ro)
        ?: EN[ro]
        ?: VZX["en"]?.get(ro)
        ?: ro
}

// Dicționarele pe limbă, încărcate leneș la prima traducere (pe RO nu se ating).
private val TR: Map<String, Map<String, String>> by lazy {
    mapOf(
        "en" to EN, "zh" to ZH, "ru" to RU, "es" to ES, "de" to DE,
        "fr" to FR, "it" to IT, "ar" to AR, "fa" to FA, "he" to HE
    )
}

// Dicționarul VZX pe limbă (LocVZX.kt): textele pe care nicio tabelă nu le ține — cele doar din VPNZONE
// (meniul din tray, panoul rapid, comutatoarele din Setări, butonul principal) și cele de macOS.
private val VZX: Map<String, Map<String, String>> by lazy {
    mapOf(
        "en" to VZX_EN, "es" to VZX_ES, "it" to VZX_IT, "de" to VZX_DE, "fr" to VZX_FR,
        "ru" to VZX_RU, "zh" to VZX_ZH, "ar" to VZX_AR, "fa" to VZX_FA, "he" to VZX_HE
    )
}
