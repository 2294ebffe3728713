/*
 * Function object that returns a programme's start string through the property reference.
 */
package com.obteto.androidtv

internal object ScheduleStart : (Programme) -> String by Programme::start
