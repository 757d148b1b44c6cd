/*
 * Localizes a few macOS-only labels and builds the tray icon. vzMac returns the receiver unchanged
 * off macOS, for an unknown key, or when neither LANG nor English has a translation.
 * vzMacTrayImage builds three icon sizes and combines them into one image, or returns null if any
 * size fails.
 */
package ai.cyber3.preview

import java.awt.Image
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage

/** macOS-only localized strings, keyed by text key and then language. */
private val VZ_MAC_TEXT: Map<String, Map<String, String>> = mapOf(
    "autostart" to mapOf(
        "ro" to "Pornește odată cu Mac-ul", "en" to "Start with Mac",
        "de" to "Mit dem Mac starten", "es" to "Iniciar con el Mac",
        "fr" to "Démarrer avec le Mac", "it" to "Avvia con il Mac",
        "ru" to "Запускать вместе с Mac", "zh" to "随 Mac 启动",
        "ar" to "التشغيل مع Mac", "fa" to "اجرا همراه با Mac", "he" to "הפעלה עם ה-Mac",
    ),
    "autoconnect" to mapOf(
        "ro" to "Auto-conectare la pornirea Mac-ului",
        "en" to "Auto-connect when Mac starts",
        "de" to "Automatisch verbinden beim Mac-Start",
        "es" to "Conexión automática al iniciar el Mac",
        "fr" to "Connexion auto au démarrage du Mac",
        "it" to "Connessione automatica all’avvio del Mac",
        "ru" to "Автоподключение при запуске Mac",
        "zh" to "Mac 启动时自动连接",
        "ar" to "اتصال تلقائي عند بدء Mac", "fa" to "اتصال خودکار هنگام شروع Mac",
        "he" to "חיבור אוטומטי בהפעלת ה-Mac",
    ),
    "zoom" to mapOf(
        "ro" to "derulează pentru zoom", "en" to "scroll to zoom",
        "de" to "zum Zoomen scrollen", "es" to "desplázate para hacer zoom",
        "fr" to "fais défiler pour zoomer", "it" to "scorri per lo zoom",
        "ru" to "прокрутка — масштаб", "zh" to "滚动缩放",
        "ar" to "مرّر للتكبير", "fa" to "برای بزرگ‌نمایی اسکرول کنید", "he" to "גלול לזום",
    ),
)

/** Localized macOS-only string; English fallback, original text off macOS. */
fun String.vzMac(key: String): String {
    if (!MacOs.isMac()) return this
    val m = VZ_MAC_TEXT[key] ?: return this
    // The current LANG is tried first, then "en".
    val v = m[LANG] ?: m["en"] ?: return this
    return if (key == "zoom") {
        // Replace only the part after the last " · "; text without it stays unchanged
        val head = substringBeforeLast(" · ", this)
        // substringBeforeLast returns the whole text when " · " is missing, so head equals this
        // and the text stays unchanged; for example, "Preview · scroll" with ro gives "Preview ·
        // derulează pentru zoom".
        if (head == this) this else head + " · " + v
    } else v
}

/** Multi-resolution tray icon (22/44/66 px); null if any size is unavailable. */
fun vzMacTrayImage(): Image? {
    // The return inside map exits the whole function, so a single failed size yields null instead
    // of a partial icon.
    val imgs: List<BufferedImage> = listOf(22, 44, 66).map { vzShieldSized(it) ?: return null }
    // The 22 px image comes first, so it becomes the base image and the larger ones are the
    // high-density variants.
    return BaseMultiResolutionImage(*imgs.toTypedArray())
}
