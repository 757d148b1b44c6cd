package ai.cyber3.preview

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/** Invokes [close] when Escape is pressed and consumes that key event. */
internal class EscapeKeyHandler(private val close: () -> Unit) : (KeyEvent) -> Boolean {
  /**
   * Returning false lets every other key reach the next handler.
   */
  override fun invoke(event: KeyEvent) =
        if (event.key == Key.Escape) {
            close()
            // Consume the Escape key event.
            true
        } else {
            false
        }
}
