package ai.cyber3.preview

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result that detaches the given state listener from this window.
 */
class RemoveWindowStateListener(
    private val windowScope: androidx.compose.ui.window.FrameWindowScope,
    private val listener: java.awt.event.WindowStateListener,
) : DisposableEffectResult {
    override fun dispose() {
        windowScope.window.removeWindowStateListener(listener)
    }
}
