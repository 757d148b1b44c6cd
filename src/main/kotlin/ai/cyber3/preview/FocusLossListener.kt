package ai.cyber3.preview

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Close the dialog when it loses focus — like a `<select>` dropdown.
 * A focus gain is recorded in [hadFocus]; the close itself is not gated on it.
 */
class FocusLossListener(
    private val hadFocus: AtomicBoolean,
    private val close: () -> Unit,
) : WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent) {
        // The shared flag lets the creator read it after this listener has run.
        hadFocus.set(true)
    }

    override fun windowLostFocus(e: WindowEvent) = close()
}
