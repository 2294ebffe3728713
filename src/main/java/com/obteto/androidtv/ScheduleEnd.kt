/*
 * Function object that returns a programme's end string through the property reference.
 */
package com.obteto.androidtv

internal object ScheduleEnd : (Programme) -> String by Programme::end
