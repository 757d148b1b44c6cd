package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope

/** Wires the restore (show window) and exit actions into AppState. */
suspend fun bindAppCallbacks(st: AppState, windowVisible: MutableState<Boolean>, applicationScope: ApplicationScope) {
    // Restore only shows the window again; exit ends the whole application.
    st.onRestore = { windowVisible.value = true }
    st.onExit = { applicationScope.exitApplication() }
}
