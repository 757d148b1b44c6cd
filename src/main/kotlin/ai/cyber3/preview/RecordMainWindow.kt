/*
 * Publishes this scope's AWT window into shared state so other code can reach it.
 */
package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import java.awt.Frame

suspend fun FrameWindowScope.recordMainWindow(mainWin: MutableState<Frame?>) {
    mainWin.value = window
}
