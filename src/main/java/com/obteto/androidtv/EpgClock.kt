package com.obteto.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember

/** The EPG's current time, in epoch milliseconds, as EpgClock last ticked it. */
val LocalEpgNowMillis = compositionLocalOf { System.currentTimeMillis() }

/** Provides LocalEpgNowMillis to its content, advanced by tickEpgClock every 15 seconds. */
@Composable
fun EpgClock(content: @Composable () -> Unit) {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(now) { tickEpgClock(now) }
    CompositionLocalProvider(LocalEpgNowMillis provides now.longValue, content = content)
}
