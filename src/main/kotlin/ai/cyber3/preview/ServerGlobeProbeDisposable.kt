package ai.cyber3.preview

/**
 * Detaches GlobeProbe when the owning DisposableEffect leaves composition or restarts.
 */
class ServerGlobeProbeDisposable : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() { GlobeProbe.detach() }
}
