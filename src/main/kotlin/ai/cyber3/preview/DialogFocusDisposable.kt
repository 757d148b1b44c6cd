package ai.cyber3.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.DialogWindowScope
import java.awt.event.WindowFocusListener
import javax.swing.Timer

/** DisposableEffectResult that stops the guard Timer
 * and removes the WindowFocusListener on dispose. */
internal class DialogFocusDisposable(
    private val guard: Timer,
    private val dialogScope: DialogWindowScope,
    private val fl: WindowFocusListener,
) : DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition or its keys change, so the timer stops firing
     * afterwards.
     */
    override fun dispose() {
        guard.stop()
        dialogScope.window.removeWindowFocusListener(fl)
    }
}
