package ai.cyber3.preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Frame

class MainWindowContent(internal val st: AppState) {
    @Composable
    internal fun FrameWindowScope.Content() {
        val startMs = remember { System.currentTimeMillis() }
        val deiconify = remember(this) {
            {
                // Clears only the ICONIFIED bit, so other state bits such as maximized survive the
                // restore.
                window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
                window.isVisible = true
                window.toFront()
                window.requestFocus()
            }
        }
        if (!MacOs.isMac()) {
            val win = window
            DisposableEffect(win) {
                val l = DeiconifyListener(deiconify, this@Content, startMs)
                win.addWindowListener(l)
                if (win.isShowing) {
                    deiconify()
                    win.isAlwaysOnTop = true
                }
                // Removes the listener so a replaced window does not keep calling deiconify.
                onDispose { win.removeWindowListener(l) }
            }
        }
        if (!MacOs.isMac()) {
            LaunchedEffect(Unit) {
                // Runs once and clears the always-on-top set above, so that flag only lifts the
                // window at first show.
                window.isAlwaysOnTop = false
            }
        }
        App(st)
    }
}
