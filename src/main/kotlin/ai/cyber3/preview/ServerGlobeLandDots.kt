package ai.cyber3.preview

// Loads the land dots inside a coroutine.
internal suspend fun kotlinx.coroutines.CoroutineScope.serverGlobeLandDots() = LandDots.load()
