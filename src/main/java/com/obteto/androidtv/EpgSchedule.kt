package com.obteto.androidtv

/**
 * The broadcast status of a channel at one instant.
 *
 * Either side may be `null`: an ended programme has no current airing, and a channel
 * with no further programming has no upcoming one. They are independent, so a
 * channel can have an upcoming programme and no current one.
 *
 * @param T The programme type of the source listing.
 * @property now The programme airing at the queried instant, when one is on the air.
 * @property next The first programme starting after the queried instant, when one is
 * listed. It may begin after a gap rather than immediately after [now] ends.
 */
data class EpgSchedule<T>(
    val now: T?,
    val next: T?,
)
