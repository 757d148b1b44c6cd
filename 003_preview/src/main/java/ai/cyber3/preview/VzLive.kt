package ai.cyber3.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Animația live a globului rulează doar când e afișat și nu e minimizat.
object VzLive {
    var minimized by mutableStateOf(false) // globul e în modul minimizat
    var shown by mutableStateOf(true)      // compoziția globului există pe ecran
    /**
     * Both flags are Compose state, so readers of on update when either changes.
     */
    val on: Boolean get() = shown && !minimized
}
