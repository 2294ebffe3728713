/*
 * Renders one season card for a lazy list of series details: a header button that expands or
 * collapses the season and, when expanded, one focusable row per episode. Expansion lives in the
 * shared expandedSeasons set, which is read during composition and handed to SeasonToggleAction
 * with the season key. Each episode row passes focus changes to EpisodeFocusChanged, along with
 * onPreview and the row's own focus flag, and routes clicks through EpisodeClickAction to
 * onEpisode. On television layouts, both the header and the rows take focus properties from
 * SeriesDetailsFocusLeft, built around actionFocus.
 */
package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.SortedMap

/**
 * Holds everything a season card needs; items gives the season key for each list index, and
 * episodesBySeason supplies that season's episodes.
 */
internal class SeriesDetailsItem(
    private val items: List<String>,
    private val expandedSeasons: MutableState<Set<String>>,
    private val episodesBySeason: SortedMap<String, List<Entry>>,
    private val televisionLayout: Boolean,
    private val actionFocus: FocusRequester,
    private val onPreview: (Entry) -> Unit,
    private val onEpisode: (Entry) -> Unit,
    private val previewingEpisodeId: String?,
    private val previewUrl: String,
    private val previewFormat: String
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val seasonKey = items[index]
        // Reading expandedSeasons.value here means the card recomposes whenever the set of open
        // seasons is replaced.
        val expanded = expandedSeasons.value.contains(seasonKey)
        // The green border marks an open season; a closed season uses the Line colour.
        val collectionCardModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF101C31))
            .border(1.dp, if (expanded) Color(0xFF29D17D) else Line, RoundedCornerShape(10.dp)).padding(7.dp)
        Column(modifier = collectionCardModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Season header toggles whether the season's episodes are listed below it
            DetailActionButton(
                (if (expanded) "▾" else "▸") + "  TEMPORADA $seasonKey  ·  ${episodesBySeason[seasonKey].orEmpty().size} capítulos",
                SeasonToggleAction(expanded, seasonKey, expandedSeasons),
                Modifier.fillMaxWidth().then(if (televisionLayout) Modifier.focusProperties(SeriesDetailsFocusLeft(actionFocus)) else Modifier),
                size = 12
            )
            if (expanded) episodesBySeason[seasonKey].orEmpty().forEach { episode ->
                val previewFocusedState = remember { mutableStateOf(false) }
                val previewFocused by previewFocusedState
                // The background, border width and border colour all switch on that focus flag, so
                // a focused row is drawn with a 2.dp FocusGreen border.
                Row(modifier = Modifier.fillMaxWidth().heightIn(min = 76.dp).padding(top = 5.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(if (previewFocused) 0xFF4B3440 else 0xFF0A1426))
                    .border(if (previewFocused) 2.dp else 1.dp, if (previewFocused) FocusGreen else Line, RoundedCornerShape(8.dp))
                    .onFocusChanged(EpisodeFocusChanged(onPreview, episode, previewFocusedState))
                    .then(if (televisionLayout) Modifier.focusProperties(SeriesDetailsFocusLeft(actionFocus)) else Modifier)
                    .clickable(onClick = EpisodeClickAction(onEpisode, episode)).focusable(true).padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The thumbnail slot is a fixed 116 by 65 dp box that either holds the inline
                    // player or shows a play glyph.
                    Box(Modifier.width(116.dp).height(65.dp).clip(RoundedCornerShape(7.dp)).background(Color(0xFF070D1D)), contentAlignment = Alignment.Center) {
                        // Only the episode currently being previewed shows the inline player
                        if (previewingEpisodeId == episode.id && previewUrl.isNotBlank()) InlinePlayer(previewUrl, previewFormat, "fit", Modifier.fillMaxSize(), true, PlaybackSection.SERIES) else TvText("▶", color = Color(0xFF8BC5FF), fontSize = 20, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                        // Keeps only the text after the first "·". For example, "S1 · E3" becomes
                        // "E3", while a subtitle with no "·" is kept whole before trimming.
                        TvText(episode.subtitle.substringAfter("·", episode.subtitle).trim(), color = Color(0xFF8BC5FF), fontSize = 11, fontWeight = FontWeight.Bold)
                        TvText(episode.name, fontSize = 13, fontWeight = FontWeight.SemiBold, maxLines = 2)
                        // The watch state is looked up by the "episode" kind, the episode id and
                        // its parentId.
                        WatchStatusBadge(LocalWatchLibrary.current.state("episode", episode.id, episode.parentId), compact = true)
                    }
                }
            }
        }
    }
}
