package ai.cyber3.preview

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * La deschidere readuce fereastra si o tine deasupra; in primele 20s de la
 * start anuleaza minimizarea.
 */
class StartupWindowListener(
    private val deiconify: () -> Unit,
    private val frameWindowScope: FrameWindowScope,
    private val startMs: Long,
) : WindowAdapter() {
    override fun windowOpened(e: WindowEvent) {
        deiconify()
        frameWindowScope.window.isAlwaysOnTop = true
    }
    override fun windowIconified(e: WindowEvent) {
        // Anti-minimize in primele 20s de la start
        if (System.currentTimeMillis() - startMs < 20_000) {
            // Clears just the ICONIFIED bit, so other state flags such as maximized are kept.
            frameWindowScope.window.extendedState = frameWindowScope.window.extendedState and Frame.ICONIFIED.inv()
        }
    }
}
