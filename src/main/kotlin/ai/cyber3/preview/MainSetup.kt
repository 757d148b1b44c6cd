package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import java.awt.Frame

// Conectează callback-urile tray ale `st` la starea ferestrei principale:
//   • restaurare  → arată fereastra, o de-iconifică și o aduce în față
//   • meniu tray  → poziționează meniul la (x, y)
//   • Ieșire      → exitApplication()
suspend fun mainSetup(
    st: AppState,
    windowVisible: MutableState<Boolean>,
    mainWin: MutableState<Frame?>,
    trayAt: MutableState<Pair<Int, Int>>,
    applicationScope: ApplicationScope,
) {
    st.onRestore = {
        windowVisible.value = true
        val w = mainWin.value
        if (w != null) {
            // Clearing only the ICONIFIED bit keeps other bits, so a maximized window comes back
            // maximized.
            w.extendedState = w.extendedState and Frame.ICONIFIED.inv()   // de-iconifică
            w.toFront(); w.requestFocus()
        }
    }
    st.onTrayMenu = { x, y -> trayAt.value = vzTrayMenuOrigin(x, y) }
    st.onExit = { applicationScope.exitApplication() }
}
