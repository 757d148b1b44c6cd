package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.delay

// După 12 s, ancorează meniul tray lângă colțul dreapta-jos al ecranului implicit.
suspend fun trayPositionSetter(trayAt: MutableState<Pair<Int, Int>?>) {
    delay(12_000)
    val b = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        .defaultConfiguration.bounds
    // Offsets from the bottom-right corner: 1920×1080 bounds at the origin give (1800, 1072).
    trayAt.value = vzTrayMenuOrigin(b.x + b.width - 120, b.y + b.height - 8)
}
