/*
 * Holds one speed test's download and upload rates, byte counts and latency.
 */
package com.obteto.androidtv

data class SpeedTestResult(
    val downloadMbps: Double,
    val latencyMs: Double,
    val downloadBytes: Long,
    val uploadMbps: Double,
    val uploadBytes: Long,
)
