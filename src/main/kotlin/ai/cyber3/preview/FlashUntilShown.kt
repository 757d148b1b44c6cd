package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import java.awt.Frame

import kotlinx.coroutines.delay

// Keeps the window restored and on top for up to 40 rounds of 150 ms, then brings it to front.
suspend fun FrameWindowScope.flashUntilShown(windowVisible: MutableState<Boolean>) {
    if (!windowVisible.value) return
    repeat(40) {
        // If hidden during the loop, unpin and return without calling toFront.
        if (!windowVisible.value) {
            window.isAlwaysOnTop = false
            return
        }
        if (window.extendedState and Frame.ICONIFIED != 0) {
            window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
        }
        window.isVisible = true
        window.isAlwaysOnTop = true
        delay(150)
    }
    // Reached after 40 × 150 ms = 6 s; always-on-top is then dropped.
    window.toFront()
    window.requestFocus()
    window.isAlwaysOnTop = false
}
