/*
 * Startup window listener: on open, if the window is marked visible, it runs the supplied
 * deiconify action and pins the window on top. On a minimise within 20 seconds of startMs, it
 * clears only the ICONIFIED bit, so a maximised state survives.
 */
package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

class DeiconifyListener(
    private val windowVisible: MutableState<Boolean>,
    private val deiconify: () -> Unit,
    private val windowScope: FrameWindowScope,
    private val startMs: Long,
) : WindowAdapter() {
    override fun windowOpened(e: WindowEvent) {
        if (windowVisible.value) {
            deiconify()
            windowScope.window.isAlwaysOnTop = true
        }
    }

    // Undo minimising during the first 20 seconds after start.
    override fun windowIconified(e: WindowEvent) {
        if (System.currentTimeMillis() - startMs < 20_000) {
            windowScope.window.extendedState = windowScope.window.extendedState and
                Frame.ICONIFIED.inv()
        }
    }
}
