package ai.cyber3.preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

/**
 * The main Cyber3 window's content, a `FrameWindowScope.() -> Unit` lambda
 * that `main()` passes to `Window(content = ...)`.
 */

internal class MainWindowContent(
    private val st: AppState,
    private val windowVisible: androidx.compose.runtime.MutableState<Boolean>,
    private val mainWin: androidx.compose.runtime.MutableState<java.awt.Frame?>,
) {
    @Composable operator fun invoke(scope: FrameWindowScope) {
        if (IS_VZ) {
            LaunchedEffect(Unit) { scope.startupEffect() }
        }
        // Clears the iconified bit and brings the window to the front.
        val deiconify = remember(scope) {
            {
                // Masking with the inverse clears only ICONIFIED, so other state bits such as
                // MAXIMIZED_BOTH survive the restore.
                scope.window.extendedState = scope.window.extendedState and
                    java.awt.Frame.ICONIFIED.inv()
                scope.window.isVisible = true
                scope.window.toFront()
                scope.window.requestFocus()
            }
        }
        // Remembered so the start time stays fixed at first composition rather than resetting on
        // each recomposition.
        val startMs = remember { System.currentTimeMillis() }
        if (!MacOs.isMac()) {
            // Keyed on the window, so a new window gets a fresh listener and the old one is
            // removed rather than left attached twice.
            DisposableEffect(scope.window) {
                val listener = MainWindowListener(windowVisible, deiconify, scope, startMs)
                scope.window.addWindowListener(listener)
                // If the window is already showing, bring it forward and keep it on top.
                if (scope.window.isShowing) {
                    deiconify()
                    scope.window.isAlwaysOnTop = true
                }
                onDispose { scope.window.removeWindowListener(listener) }
            }
        }

        if (!MacOs.isMac()) {
            LaunchedEffect(Unit) { scope.visibilityEffect(windowVisible) }
        }

        // macOS application menu bar.
        if (MacOs.isMac() && !IS_VZ) {
            MacMenuBar(scope, st)
        }
        // VZ-only macOS menu bar.
        if (MacOs.isMac() && IS_VZ) {
            VzMacMenuBar(scope, st)
        }

        // Track the main window in mainWin.
        androidx.compose.runtime.LaunchedEffect(scope.window) { scope.mainWindowEffect(mainWin) }

        // QA: VZ_QA_MINIMIZE_AFTER minimizes the window after a delay.
        val minimizeAfter = System.getenv("VZ_QA_MINIMIZE_AFTER")?.toLongOrNull()
        // An unset or non-numeric value gives null, so no minimize is scheduled.
        if (minimizeAfter != null) {
            LaunchedEffect(Unit) { scope.delayedMinimize(minimizeAfter) }
        }
        // Keep VzLive's minimized state in sync with the window. SideEffect
        // forwards windowVisible on each recomposition.
        DisposableEffect(scope.window) {
            val sl = java.awt.event.WindowStateListener { e ->
                VzLive.setMinimized((e.newState and java.awt.Frame.ICONIFIED) != 0)
            }
            scope.window.addWindowStateListener(sl)
            // The state listener fires only on changes, so the current state is pushed once here
            // for a window that starts iconified.
            VzLive.setMinimized((scope.window.extendedState and java.awt.Frame.ICONIFIED) != 0)
            onDispose { scope.window.removeWindowStateListener(sl) }
        }
        SideEffect { VzLive.setShown(windowVisible.value) }

        App(st)
    }
}
