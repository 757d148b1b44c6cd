package ai.cyber3.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.DialogWindowScope
import javax.swing.Timer

/**
 * Cleanup of the dialog's focus guard: stops the [guard] timer and removes
 * the focus-loss listener from the dialog window.
 */
class FocusGuardDisposable(
    private val guard: Timer,
    private val dialogScope: DialogWindowScope,
    private val fl: FocusLossListener,
) : DisposableEffectResult {
    override fun dispose() {
        guard.stop()
        // Without removal, later focus changes would still call close() after the effect is
        // disposed.
        dialogScope.window.removeWindowFocusListener(fl)
    }
}
