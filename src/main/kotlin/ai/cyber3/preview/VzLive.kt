package ai.cyber3.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Live preview state. The preview counts as on only while it is shown and the
 * window is not minimised, the app is not hidden and the screen is not off.
 */
object VzLive {
    /** Panel window minimised. */
    var minimized by mutableStateOf(false)

    /** Preview shown (default on). */
    var shown by mutableStateOf(true)

    /** Host app window hidden. */
    var appHidden by mutableStateOf(false)

    /** Display asleep. */
    var screenOff by mutableStateOf(false)

    /** True when the live preview should run. */
    val on: Boolean
        get() = shown && !minimized && !appHidden && !screenOff
}
