package ai.cyber3.preview

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Inner card consumes taps so the backdrop does not dismiss. */
internal suspend fun PointerInputScope.planPickerTapNoop() {
    // The empty handler still consumes the tap, so the backdrop's detector never sees it.
    detectTapGestures(onTap = { })
}
