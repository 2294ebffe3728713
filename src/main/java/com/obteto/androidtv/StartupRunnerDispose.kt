/*
 * Cancels the session startup runner when the owning Compose effect is disposed.
 */
package com.obteto.androidtv

import androidx.compose.runtime.DisposableEffectResult

internal class StartupRunnerDispose(
    private val runner: SessionStartupRunner<*>
) : DisposableEffectResult {
    override fun dispose() {
        runner.cancel()
    }
}
