/*
 * Runs a suspending load and retries failures that shouldRetry accepts. onRetry gets the 1-based
 * retry number before each pause; a rejected failure, or the eighth consecutive one, is rethrown
 * unchanged.
 */
package com.obteto.androidtv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun <T> withLiveRequestRecovery(
    onRetry: (Int) -> Unit,
    shouldRetry: (Exception) -> Boolean,
    pause: suspend (Long) -> Unit = { delay(it) },
    load: suspend () -> T,
): T {
    // Retries up to 7 times with a 5 s pause between attempts; cancellation always propagates.
    var retry = 0
    while (true) {
        try {
            return load()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            if (retry >= 7 || !shouldRetry(failure)) throw failure
            retry++
            onRetry(retry)
            pause(5_000L)
        }
    }
}
