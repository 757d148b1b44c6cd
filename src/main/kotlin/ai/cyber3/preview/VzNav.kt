package ai.cyber3.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// backTo: ecranul la care se revine (null = niciunul)
object VzNav {
    /**
     * This is Compose state, so readers recompose whenever the back target changes.
     */
    var backTo by mutableStateOf<Screen?>(null)
}
