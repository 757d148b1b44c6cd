/*
 * Loads the shield resource once, draws bicubic-scaled square copies of it, and installs ten sizes
 * from 16 to 256 pixels as the window's icon list. When the resource is missing or unreadable,
 * every size comes back null and the window's icons are left unchanged.
 */
package ai.cyber3.preview

import androidx.compose.ui.window.FrameWindowScope
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

// Scutul (imagine provizorie, resursa /vz-shield.png), citit o singură dată.
private val vzShield: BufferedImage? by lazy {
    runCatching { Brand::class.java.getResourceAsStream("/vz-shield.png")?.use { ImageIO.read(it) } }.getOrNull()
}

/** Scutul redimensionat la [px]×[px]; null dacă resursa lipsește. */
fun vzShieldSized(px: Int): BufferedImage? {
    val src = vzShield ?: return null
    val img = BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    // Scales to fill the whole square, so a non-square source is stretched.
    g.drawImage(src, 0, 0, px, px, null)
    g.dispose()
    return img
}

suspend fun FrameWindowScope.applyWindowIcons() {
    val imgs = listOf(16, 20, 24, 32, 40, 48, 64, 96, 128, 256)
        .mapNotNull { vzShieldSized(it) }
    if (imgs.isNotEmpty()) {
        window.iconImages = imgs
    }
}
