package ai.cyber3.preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.FrameWindowScope
import java.awt.EventQueue
import java.awt.Frame
import java.awt.event.WindowStateListener
import kotlinx.coroutines.delay

/**
 * The main Cyber3 window's content, a `FrameWindowScope.() -> Unit` lambda
 * that `main()` passes to `Window(content = ...)`.
 */

internal class MainWindowContent(
    private val st: AppState,
    private val windowVisible: MutableState<Boolean>,
    private val mainWin: MutableState<Frame?>,
) {
    @Composable operator fun invoke(scope: FrameWindowScope) {
        if (IS_VZ) {
            LaunchedEffect(Unit) { raiseWindowBriefly(scope) }
        }
        // Clears the iconified bit and brings the window to the front.
        val deiconify = remember(scope) {
            {
                // Masking with the inverse clears only ICONIFIED, so other state bits such as
                // MAXIMIZED_BOTH survive the restore.
                scope.window.extendedState = scope.window.extendedState and
                    Frame.ICONIFIED.inv()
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
                val listener = DeiconifyListener(windowVisible, deiconify, scope, startMs)
                scope.window.addWindowListener(listener)
                // If the window is already showing, bring it forward and keep it on top.
                if (scope.window.isShowing) {
                    deiconify()
                    scope.window.isAlwaysOnTop = true
                }
                RemoveWindowListener(scope, listener)
            }
        }
        if (!MacOs.isMac() && !IS_VZ) {
            LaunchedEffect(Unit) {
                while (!scope.window.isShowing) delay(100)
                // Runs once and clears the always-on-top set above, so that flag only lifts the
                // window at first show. Showing already queued the window-opened event (which pins
                // it), so the clear is queued behind it.
                EventQueue.invokeLater { scope.window.isAlwaysOnTop = false }
            }
        }

        if (!MacOs.isMac()) {
            LaunchedEffect(Unit) { scope.visibilityEffect(windowVisible) }
        }

        // macOS application menu bar.
        if (MacOs.isMac() && !IS_VZ) {
            scope.MacMenuBar(st)
        }
        // VZ-only macOS menu bar.
        if (MacOs.isMac() && IS_VZ) {
            scope.VzMacMenuBar(st)
        }

        // Track the main window in mainWin.
        LaunchedEffect(scope.window) { scope.recordMainWindow(mainWin) }

        // QA: VZ_QA_MINIMIZE_AFTER minimizes the window after a delay.
        val minimizeAfter = System.getenv("VZ_QA_MINIMIZE_AFTER")?.toLongOrNull()
        // An unset or non-numeric value gives null, so no minimize is scheduled.
        if (minimizeAfter != null) {
            LaunchedEffect(Unit) { scope.minimizeWindowAfterDelay(minimizeAfter) }
        }
        // Keep VzLive's minimized state in sync with the window. SideEffect
        // forwards windowVisible on each recomposition.
        DisposableEffect(scope.window) {
            val sl = WindowStateListener { e ->
                VzLive.minimized = (e.newState and Frame.ICONIFIED) != 0
            }
            scope.window.addWindowStateListener(sl)
            // The state listener fires only on changes, so the current state is pushed once here
            // for a window that starts iconified.
            VzLive.minimized = (scope.window.extendedState and Frame.ICONIFIED) != 0
            RemoveWindowStateListener(scope, sl)
        }
        // Runs after each successful recomposition, so VzLive.shown matches windowVisible as of
        // the last composition.
        SideEffect { VzLive.shown = windowVisible.value }

        App(st)
    }
}

// Follow [windowVisible] with the window's visibility.
internal suspend fun FrameWindowScope.visibilityEffect(windowVisible: MutableState<Boolean>) {
    snapshotFlow { windowVisible.value }.collect { visible ->
        window.isVisible = visible
    }
}
