/*
 * Serves as a DisposableEffect cleanup result that detaches the given StartupWindowListener from
 * the Compose window on dispose.
 */
package ai.cyber3.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

class RemoveWindowListenerOnDispose(
    private val frameWindowScope: FrameWindowScope,
    private val listener: StartupWindowListener,
) : DisposableEffectResult {
    override fun dispose() { frameWindowScope.window.removeWindowListener(listener) }
}
