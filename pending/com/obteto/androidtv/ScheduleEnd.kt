package com.obteto.androidtv

/**
 * Exposes the Programme.end getter as a function value.
 */
private object ScheduleEnd : (Programme) -> String by Programme::end
