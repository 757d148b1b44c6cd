/*
 * Compose effect cleanup that calls GlobeProbe.detach() once the effect is disposed.
 */
package ai.cyber3.preview

import androidx.compose.runtime.DisposableEffectResult

class ServerGlobeProbeDisposable : DisposableEffectResult {
    override fun dispose() { GlobeProbe.detach() }
}
