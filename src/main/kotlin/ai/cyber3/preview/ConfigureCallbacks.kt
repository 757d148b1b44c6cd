/*
 * Wires AppState's hooks: restore shows the window again through the shared visibility flag, and
 * exit ends the Compose application.
 */
package ai.cyber3.preview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope

private fun ApplicationScope.configureCallbacks(st: AppState, windowVisible: MutableState<Boolean>) {
    st.onRestore = { windowVisible.value = true }
    st.onExit = { exitApplication() }
}
