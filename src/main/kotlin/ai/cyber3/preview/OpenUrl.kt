package ai.cyber3.preview

import java.awt.Desktop
import java.net.URI

/** Öffnet eine URL im Browser — auf macOS über MacOs.open. */
fun openUrl(url: String) {
    // Outside macOS, any failure to open the browser is swallowed.
    if (MacOs.isMac()) MacOs.open(url) else runCatching { Desktop.getDesktop().browse(URI(url)) }
}
