package ai.cyber3.preview

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until WorldOutlines.loadHi returns, then yields its result.
 */
internal suspend fun CoroutineScope.serverGlobeWorldOutlinesHi() = WorldOutlines.loadHi()
