package ai.cyber3.preview

import androidx.compose.runtime.DisposableEffectResult

/**
 * Detaches the DeiconifyListener from this window when the effect is disposed.
 */
class RemoveWindowListener(
    private val windowScope: androidx.compose.ui.window.FrameWindowScope,
    private val listener: DeiconifyListener,
) : DisposableEffectResult {
    override fun dispose() {
        windowScope.window.removeWindowListener(listener)
    }
}
