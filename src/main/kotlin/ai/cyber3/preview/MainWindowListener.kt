/*
 * Keeps the main window in front at launch: on open it runs the deiconify callback and pins the
 * window always on top, and for 20 seconds after startMs any minimize is reversed.
 */
package ai.cyber3.preview

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

private class MainWindowListener(
    private val deiconify: () -> Unit,
    private val frameWindowScope: FrameWindowScope,
    private val startMs: Long
) : WindowAdapter() {
    override fun windowOpened(e: WindowEvent) {
        deiconify()
        frameWindowScope.window.isAlwaysOnTop = true
    }

    // Undo minimizing during the first 20 seconds after start.
    override fun windowIconified(e: WindowEvent) {
        if (System.currentTimeMillis() - startMs < 20_000L) {
            // Clears only the ICONIFIED bit, so a state of 7 (iconified plus maximized) becomes 6
            // and the window stays maximized.
            frameWindowScope.window.extendedState =
                frameWindowScope.window.extendedState and Frame.ICONIFIED.inv()
        }
    }
}
