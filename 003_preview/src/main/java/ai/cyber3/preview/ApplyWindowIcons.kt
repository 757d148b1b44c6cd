package ai.cyber3.preview

import androidx.compose.ui.window.FrameWindowScope

suspend fun FrameWindowScope.applyWindowIcons() {
    val imgs = listOf(16, 20, 24, 32, 40, 48, 64, 96, 128, 256)
        .mapNotNull { vzShieldSized(it) }
    // Sizes that give null are dropped; if none load, the default icon stays.
    if (imgs.isNotEmpty()) {
        window.iconImages = imgs
    }
}
