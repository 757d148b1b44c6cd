package ai.cyber3.preview

import kotlinx.coroutines.CoroutineScope

// Loads the land dots inside a coroutine.
internal suspend fun CoroutineScope.serverGlobeLandDots() = LandDots.load()
