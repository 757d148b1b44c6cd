package ai.cyber3.preview

/**
 * Suspends until WorldOutlines.loadHi returns, then yields its result.
 */
internal suspend fun kotlinx.coroutines.CoroutineScope.serverGlobeWorldOutlinesHi() = WorldOutlines.loadHi()
