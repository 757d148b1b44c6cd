/*
 * Has no exit condition, so it ends only through an exception, such as cancellation during delay.
 */
package ai.cyber3.preview

import kotlinx.coroutines.delay

// Sends a heartbeat right away and then once every 15 minutes, for as long as the loop runs.
suspend fun heartbeatLoop() {
    while (true) { SocAgent.heartbeat(); delay(15 * 60 * 1000L) }
}
