package ai.cyber3.preview

import ai.cyber3.engine.IndicatorType

/** True when the engine flags a file with this hash as malicious. Best-effort:
 *  any failure of the check yields false. */
suspend fun AppState.isHashMalicious(sha: String): Boolean =
    runCatching { engine.check(IndicatorType.HASH, sha).malicious }.getOrDefault(false)
