/*
 * Checks the translation lookup t(): the chosen language's table first, then English, then the key
 * itself. It also checks that every full table carries every English key, that VZX texts come from
 * each language's own table, and that %s and %d placeholders survive translation in the same
 * order. setLangTemp switches the language for a test, and back() restores English afterwards so
 * tests do not see one another's language.
 */
package ai.cyber3.preview

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LocTest {
    private val env = TestEnv
    private val placeholder = Regex("%[sd]")
    /**
     * The marks are compared as ordered lists, so a translation that drops, adds or reorders a
     * placeholder fails.
     */
    private fun marks(s: String) = placeholder.findAll(s).map { it.value }.toList()

    @AfterTest fun back() = setLangTemp("en")

    @Test fun `romanian returns the key and a missing key falls back to English, then to the key`() {
        setLangTemp("ro")
        assertEquals("Activează", t("Activează"))
        setLangTemp("he")
        // Any English key the Hebrew table lacks shows that the fallback reaches English.
        val onlyEn = EN.keys.first { it !in HE }
        assertEquals(EN[onlyEn], t(onlyEn))
        // A string found in no table comes back unchanged.
        assertEquals("nu există în tabele", t("nu există în tabele"))
    }

    @Test fun `every full table holds every EN key, every language its VZX texts, with the same placeholders`() {
        for ((lang, table) in mapOf("es" to ES, "fr" to FR, "de" to DE, "it" to IT, "ru" to RU, "zh" to ZH)) {
            assertEquals(EN.keys, table.keys, "keys of $lang")
        }
        assertTrue(ES.values.none { "ACMESEC" in it.uppercase() }, "ES names CYBER3")
        val site = Regex("""[\w-]+\.[a-z]{2,}\b""")
        assertTrue(FR.none { (k, v) -> !k.startsWith("Ex:") && site.findAll(v).any { it.value !in k } },
            "FR names only the sites its keys name")
        val vzx = mapOf("en" to VZX_EN, "es" to VZX_ES, "it" to VZX_IT, "de" to VZX_DE, "fr" to VZX_FR,
            "ru" to VZX_RU, "zh" to VZX_ZH, "ar" to VZX_AR, "fa" to VZX_FA, "he" to VZX_HE)
        // A language without its own VZX text for a key must show the key itself, not the English
        // text.
        for (lang in SUPPORTED) {
            setLangTemp(lang)
            // VPNZONE-only and macOS texts ("Deschide VPNZONE", …) show from the language's own VZX table
            VZX_EN.keys.forEach { k -> assertEquals(vzx[lang]?.get(k) ?: k, t(k), "$lang: $k") }
            (EN.keys + VZX_EN.keys).forEach { k -> assertEquals(marks(k), marks(t(k)), "$lang: $k") }
        }
    }

    @Test fun `setLang switches t() and saves the choice`() {
        setLangTemp("en")
        setLang("de")
        assertEquals(DE["Activează"], t("Activează"))
        // setLang stores the choice in Brand.langFile. An unsupported code such as xx leaves LANG
        // at the last valid choice.
        assertEquals("de", Brand.langFile.readText())
        setLang("xx")
        assertEquals("de", LANG)
    }
}
