package com.obteto.androidtv

/**
 * Exposes the Programme.start getter as a function value.
 */
private object ScheduleStart : (Programme) -> String by Programme::start
