/*
 * Runs one suspend restore at a time in the given scope, racing it against a watchdog that fires
 * after deadlineMs. Whichever finishes first claims the attempt by bumping the shared generation,
 * so at most one of onReady, onFailure or onTimeout runs per attempt.
 */
package com.obteto.androidtv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SessionStartupRunner<T>(
    private val scope: CoroutineScope,
    private val deadlineMs: Long = 20_000L,
) {
    // Bumped whenever an attempt ends or is cancelled, so stale callbacks are ignored.
    private var generation = 0L
    private var operation: Job? = null
    private var watchdog: Job? = null

    fun start(
        restore: suspend () -> T,
        onReady: (T) -> Unit,
        onFailure: (Exception) -> Unit,
        onTimeout: () -> Unit,
    ) {
        // Invalidates any earlier attempt, so its late callbacks fail the generation check and
        // stay silent.
        cancel()
        // If cancel left generation at 3, this attempt owns 3 until something increments it.
        val attempt = generation
        watchdog = scope.launch {
            delay(deadlineMs)
            if (generation == attempt) {
                generation += 1
                operation?.cancel()
                onTimeout()
            }
        }
        operation = scope.launch {
            try {
                val result = restore()
                if (generation == attempt) {
                    generation += 1
                    watchdog?.cancel()
                    onReady(result)
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation by the watchdog or cancel() never reaches onFailure.
                throw error
            } catch (error: Exception) {
                if (generation == attempt) {
                    generation += 1
                    watchdog?.cancel()
                    onFailure(error)
                }
            }
        }
    }

    fun cancel() {
        generation += 1
        operation?.cancel()
        watchdog?.cancel()
    }
}
