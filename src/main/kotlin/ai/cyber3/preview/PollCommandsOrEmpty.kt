/*
 * Polls SocAgent for pending commands, turning any thrown failure into an empty list.
 */
package ai.cyber3.preview

internal fun pollCommandsOrEmpty(): List<String> =
    runCatching { SocAgent.pollCommands() }.getOrElse { emptyList() }
