package ai.cyber3.preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.event.WindowStateListener

/**
 * UI of the main application window. Presents the window, publishes it
 * through [mainWin], mirrors its shown and minimized state into VzLive
 * and renders [App].
 */
@Composable
internal fun MainWindowContent(
    thisWindow: FrameWindowScope,
    st: AppState,
    windowVisible: MutableState<Boolean>,
    mainWin: MutableState<Frame?>,
) {
        if (IS_VZ) {
            LaunchedEffect(Unit) {
                thisWindow.window.isVisible = true
                thisWindow.window.toFront()
            }
        }
        // Restores the window from the minimized state and brings it to front.
        val showWindow = remember(thisWindow) {
            {
                // Clearing only the ICONIFIED bit keeps other bits such as MAXIMIZED_BOTH, so a
                // maximized window comes back maximized.
                thisWindow.window.extendedState =
                    thisWindow.window.extendedState and java.awt.Frame.ICONIFIED.inv()
                thisWindow.window.isVisible = true
                thisWindow.window.toFront()
                thisWindow.window.requestFocus()
            }
        }
        // Time at which this content was first composed.
        val openedAt = remember { System.currentTimeMillis() }
        // Keyed on the window, so the listener moves with a new window and is always removed on
        // dispose.
        if (!MacOs.isMac()) DisposableEffect(thisWindow.window) {
            val fl =
                object : WindowAdapter() {
                    override fun windowActivated(e: WindowEvent) {
                        // Only re-shows when windowVisible is true, so activating the window
                        // cannot undo a requested hide.
                        if (windowVisible.value) showWindow()
                    }
                    override fun windowOpened(e: WindowEvent) = showWindow()
                }
            thisWindow.window.addWindowListener(fl)
            // A window already showing gets no windowOpened event, so it is shown directly here.
            if (thisWindow.window.isShowing) {
                showWindow()
                thisWindow.window.isAlwaysOnTop = true
            }
            onDispose { thisWindow.window.removeWindowListener(fl) }
        }
        // Follow [windowVisible] with the window's visibility.
        if (!MacOs.isMac()) LaunchedEffect(Unit) {
            snapshotFlow { windowVisible.value }.collect { visible ->
                thisWindow.window.isVisible = visible
            }
        }
        LaunchedEffect(thisWindow.window) {
            mainWin.value = thisWindow.window
        }
        // Mirror the minimized state into VzLive.
        DisposableEffect(thisWindow.window) {
            // newState is a bitmask; testing only ICONIFIED counts a maximized and minimized
            // window as minimized.
            val sl = WindowStateListener { e -> VzLive.minimized = (e.newState and Frame.ICONIFIED) != 0 }
            thisWindow.window.addWindowStateListener(sl)
            // The listener reports only later changes, so the current state is copied once here.
            VzLive.minimized = (thisWindow.window.extendedState and Frame.ICONIFIED) != 0
            onDispose { thisWindow.window.removeWindowStateListener(sl) }
        }
        // Runs after each successful recomposition, so VzLive.shown matches windowVisible as of
        // the last composition.
        SideEffect { VzLive.shown = windowVisible.value }
        App(st)
}
