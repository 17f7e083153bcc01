/*
 * Outcome that CallPlacer.place returns for each dial attempt.
 */
package au.belrirex.app.forward

/**
 * Result of a dial attempt. `Duplicate` means sending was skipped because
 * the same code was already dialled a few seconds ago.
 */
enum class DialResult {
    Placed,
    Duplicate,
    Failed,
}
