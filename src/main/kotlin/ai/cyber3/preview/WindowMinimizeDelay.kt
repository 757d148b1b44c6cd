package ai.cyber3.preview

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Frame
import kotlinx.coroutines.delay

/**
 * Minimizes the window after [sec] seconds by setting ICONIFIED.
 */
internal suspend fun FrameWindowScope.minimizeWindowAfterDelay(sec: Long) {
    // The delay takes milliseconds, so 5 seconds becomes 5000.
    delay(sec * 1000)
    // OR keeps other state bits.
    window.extendedState = window.extendedState or Frame.ICONIFIED
}
