package com.obteto.androidtv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EpisodeRulesTest {
    private val ids = listOf("a", "b", "c", "d")

    @Test
    fun resumePicksTheLatestTouchedEpisodeOrTheOneAfterIt() {
        // The latest played episode, still in progress, wins over an older one.
        assertEquals("b", EpisodeResumePolicy.select(ids, mapOf("a" to 5L, "b" to 9L), emptySet(), mapOf("a" to 2L, "b" to 3L)))
        // A watched latest episode resumes at the next unwatched one after it.
        assertEquals("d", EpisodeResumePolicy.select(ids, emptyMap(), setOf("a", "b", "c"), mapOf("b" to 3L, "c" to 4L, "a" to 1L)))
        // Without play times: the in-progress one, else the first unwatched, else the first.
        assertEquals("c", EpisodeResumePolicy.select(ids, mapOf("c" to 7L), setOf("a"), emptyMap()))
        assertEquals("b", EpisodeResumePolicy.select(ids, emptyMap(), setOf("a"), emptyMap()))
        assertEquals("a", EpisodeResumePolicy.select(ids, emptyMap(), ids.toSet(), mapOf("d" to 1L)))
        assertEquals(7L, EpisodeResumePolicy.timestamp(0L, 7L))
    }

    @Test
    fun nextEpisodeFollowsSeasonThenNumber() {
        val episodes = listOf(EpisodeOrder("s2e1", 2, 1), EpisodeOrder("s1e2", 1, 2), EpisodeOrder("s1e1", 1, 1))
        assertEquals("s1e2", nextEpisodeId(episodes, "s1e1"))
        assertEquals("s2e1", nextEpisodeId(episodes, "s1e2"))
        assertNull(nextEpisodeId(episodes, "s2e1"))
    }
}
