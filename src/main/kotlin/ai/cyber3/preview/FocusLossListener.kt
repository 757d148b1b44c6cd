package ai.cyber3.preview

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import kotlin.jvm.internal.Ref

/**
 * Close the dialog when it loses focus — like a `<select>` dropdown.
 * A focus gain is recorded in [hadFocus]; the close itself is not gated on it.
 */
class FocusLossListener(
    private val hadFocus: Ref.BooleanRef,
    private val close: () -> Unit,
) : WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent) {
        // The Ref lets the creator read the flag after this listener has run.
        hadFocus.element = true
    }

    override fun windowLostFocus(e: WindowEvent) = close()
}
