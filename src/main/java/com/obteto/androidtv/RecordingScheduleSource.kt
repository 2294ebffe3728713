/*
 * Offers exactly two values, MANUAL and GUIDE, for classifying a schedule's source.
 */
package com.obteto.androidtv

enum class RecordingScheduleSource {
    MANUAL,
    GUIDE,
}
