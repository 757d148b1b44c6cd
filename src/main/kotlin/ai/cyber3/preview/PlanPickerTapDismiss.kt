package ai.cyber3.preview

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tapping the backdrop dismisses the plan picker sheet. */
internal suspend fun PointerInputScope.planPickerTapDismiss(onDismiss: () -> Unit) {
    // Suspends for the life of the pointer scope; onDismiss runs once per completed tap.
    detectTapGestures(onTap = { onDismiss() })
}
