/*
 * Effect cleanup that unregisters the given state listener from the scope's window on disposal, so
 * it stops receiving state changes.
 */
package ai.cyber3.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowStateListener

class RemoveWindowStateListener(
    private val windowScope: FrameWindowScope,
    private val listener: WindowStateListener,
) : DisposableEffectResult {
    override fun dispose() {
        windowScope.window.removeWindowStateListener(listener)
    }
}
