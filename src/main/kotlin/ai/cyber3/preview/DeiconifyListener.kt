package ai.cyber3.preview

import androidx.compose.runtime.MutableState

class DeiconifyListener(
    private val windowVisible: MutableState<Boolean>,
    private val deiconify: () -> Unit,
    private val windowScope: androidx.compose.ui.window.FrameWindowScope,
    private val startMs: Long,
) : java.awt.event.WindowAdapter() {
    /**
     * Restores and pins on top only if the window opens visible.
     */
    override fun windowOpened(e: java.awt.event.WindowEvent) {
        if (windowVisible.value) {
            deiconify()
            windowScope.window.isAlwaysOnTop = true
        }
    }

    // Undo minimising during the first 20 seconds after start.
    override fun windowIconified(e: java.awt.event.WindowEvent) {
        if (System.currentTimeMillis() - startMs < 20_000) {
            // Clears just the ICONIFIED bit so other state bits, such as maximised, survive.
            windowScope.window.extendedState = windowScope.window.extendedState and
                java.awt.Frame.ICONIFIED.inv()
        }
    }
}
