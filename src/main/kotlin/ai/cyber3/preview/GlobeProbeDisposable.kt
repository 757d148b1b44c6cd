/*
 * Effect result whose dispose detaches GlobeProbe when the owning effect leaves composition.
 */
package ai.cyber3.preview

import androidx.compose.runtime.DisposableEffectResult

// dispose → detach
private class GlobeProbeDisposable : DisposableEffectResult {
    override fun dispose() {
        GlobeProbe.detach()
    }
}
