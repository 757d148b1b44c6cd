/*
 * Effect cleanup that detaches the given DeiconifyListener from the scope's window when the effect
 * is disposed.
 */
package ai.cyber3.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

class RemoveWindowListener(
    private val windowScope: FrameWindowScope,
    private val listener: DeiconifyListener,
) : DisposableEffectResult {
    override fun dispose() {
        windowScope.window.removeWindowListener(listener)
    }
}
