/*
 * Exposes the high-resolution outline set as a suspending call.
 */
package ai.cyber3.preview

internal suspend fun loadHiResWorldOutlines(): List<FloatArray> = WorldOutlines.loadHi()
