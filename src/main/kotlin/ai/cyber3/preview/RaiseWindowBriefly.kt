package ai.cyber3.preview

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Frame
import kotlinx.coroutines.delay

/**
 * Tine fereastra vizibila, neminimizata si deasupra timp de 40×150ms, apoi o
 * aduce in fata, ii da focus si renunta la always-on-top.
 */
suspend fun raiseWindowBriefly(scope: FrameWindowScope) {
    // 40 passes × 150 ms is about 6 s of keeping the window un-minimized, visible and on top.
    repeat(40) {
        if (scope.window.extendedState and Frame.ICONIFIED != 0) {
            scope.window.extendedState = scope.window.extendedState and Frame.ICONIFIED.inv()
        }
        scope.window.isVisible = true
        scope.window.isAlwaysOnTop = true
        delay(150)
    }
    scope.window.toFront()
    scope.window.requestFocus()
    // Always-on-top is dropped only after toFront and requestFocus.
    scope.window.isAlwaysOnTop = false
}
