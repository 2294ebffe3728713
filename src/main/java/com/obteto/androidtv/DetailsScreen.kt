package com.obteto.androidtv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONObject

/**
 * A movie's or series' details: poster with its score, title, rating, synopsis and actions. A
 * series lists its seasons, each expanding to its episodes, and resumes the episode
 * EpisodeResumePolicy picks. Back returns to where the entry was opened from.
 */
@Composable
internal fun DetailsScreen(
    televisionLayout: Boolean,
    entry: Entry,
    information: JSONObject,
    error: String?,
    episodes: List<Entry>,
    episodesLoading: Boolean,
    episodePositions: Map<String, Long>,
    watchedEpisodeIds: Set<String>,
    episodePlayedAt: Map<String, Long>,
    moviePosition: Long,
    previewingEpisodeId: String?,
    previewSource: Pair<String, String>,
    onPreview: (Entry) -> Unit,
    onPlay: (Entry) -> Unit,
    favorite: Boolean,
    onFavorite: () -> Unit,
    onWatched: (Boolean) -> Unit,
    onBack: () -> Unit,
    downloads: @Composable () -> Unit = {},
) {
    val series = entry.type == "series"
    val scope = rememberCoroutineScope()
    val actionFocus = remember { FocusRequester() }
    val informationScroll = rememberScrollState()
    val informationFocused = remember { mutableStateOf(false) }
    val moveIntoDetails = remember(entry.id) { mutableStateOf(true) }
    val expandedSeasons = remember(entry.id) { mutableStateOf(emptySet<String>()) }
    val resumeId = EpisodeResumePolicy.select(episodes.map(Entry::id), episodePositions, watchedEpisodeIds, episodePlayedAt)
    val resumeEpisode = episodes.firstOrNull { it.id == resumeId }
    // A series has its action once its episodes are in; focus moves onto it then.
    val actionReady = !series || resumeEpisode != null
    LaunchedEffect(entry.id, actionReady) {
        if (actionReady) scrollContentAndFocus(informationScroll, televisionLayout, actionFocus, moveIntoDetails)
    }
    BackHandler(onBack = onBack)

    val meta = listOf(
        information.optInt("year").takeIf { it > 0 }?.toString(),
        information.optString("genre").ifBlank { null },
        if (series) information.optInt("seasons").takeIf { it > 0 }?.let { "$it temporadas" }
        else information.optInt("duration").takeIf { it > 0 }?.let { "${(it + 59) / 60} min" },
    ).filterNotNull().joinToString("  ·  ")
    Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(Modifier.width(220.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(Panel)) {
                AsyncImage(
                    model = portalUrl(information.optString("posterUrl").ifBlank { entry.poster }),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                OfficialScorePanel(information.optString("score"), Modifier.align(Alignment.BottomCenter).padding(6.dp).fillMaxWidth())
            }
            if (series) {
                resumeEpisode?.let { episode ->
                    val position = episodePositions[episode.id] ?: 0L
                    DetailActionButton(
                        "${if (position > 0L) "Reanudar" else "Ver"} ${episode.subtitle}: ${episode.name}",
                        { onPlay(episode) },
                        Modifier.fillMaxWidth().focusRequester(actionFocus),
                        primary = true,
                    )
                }
            } else {
                val watched = LocalWatchLibrary.current.state("movie", entry.id) == WatchState.WATCHED
                DetailActionButton(
                    if (moviePosition > 0L) "Reanudar" else "Reproducir",
                    { onPlay(entry) },
                    Modifier.fillMaxWidth().focusRequester(actionFocus),
                    primary = true,
                )
                DetailActionButton(
                    if (watched) "Marcar como no visto" else "Marcar como visto",
                    { onWatched(!watched) },
                    Modifier.fillMaxWidth(),
                )
            }
            DetailActionButton(
                if (favorite) "Quitar de favoritos" else "Añadir a favoritos",
                onFavorite,
                Modifier.fillMaxWidth(),
            )
            downloads()
        }
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            TvText(information.optString("name").ifBlank { entry.name }, fontSize = 26, fontWeight = FontWeight.Bold, maxLines = 2)
            if (meta.isNotBlank()) TvText(meta, color = Muted, fontSize = 14)
            OfficialRating(information.optString("rating").ifBlank { entry.rating })
            WatchStatusBadge(LocalWatchLibrary.current.state(entry.type, entry.id))
            // The synopsis scrolls with the D-pad once focused on TV, by touch on a phone.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = if (series) 120.dp else 280.dp)
                    .onFocusChanged { informationFocused.value = it.isFocused }
                    .onKeyEvent(
                        remember(series, televisionLayout) {
                            if (series) SeriesDetailsInformationKeyListener(televisionLayout, informationScroll, scope, informationFocused, 120f)
                            else SynopsisKeyHandler(televisionLayout, informationScroll, scope, informationFocused, 120)
                        },
                    )
                    .then(if (televisionLayout) Modifier.focusable() else Modifier)
                    .verticalScroll(informationScroll),
            ) {
                TvText(
                    information.optString("plot").ifBlank { if (information.length() == 0) "Cargando información…" else "" },
                    color = Color(0xFFD5DEEA),
                    fontSize = 15,
                )
            }
            error?.let { TvText(it, color = Color(0xFFFF9AA8), fontSize = 15) }
            if (series) {
                if (episodes.isEmpty() && episodesLoading) TvText("Cargando capítulos…", color = Muted)
                val episodesBySeason = remember(episodes) {
                    episodes.groupBy(Entry::categoryId).toSortedMap(compareBy<String> { it.toIntOrNull() ?: 0 }.thenBy { it })
                }
                val seasons = episodesBySeason.keys.toList()
                val seasonKeys = SeriesDetailsItemKey({ "season_$it" }, seasons)
                val seasonItem = SeriesDetailsItem(
                    seasons, expandedSeasons, episodesBySeason, televisionLayout, actionFocus, onPreview,
                    onPlay,
                    previewingEpisodeId, previewSource.first, previewSource.second,
                )
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        seasons.size,
                        key = { index -> seasonKeys(index)!! },
                        contentType = SeriesDetailsItemContentType(NullContentType, seasons),
                    ) { index -> seasonItem.invoke(this, index) }
                }
            }
        }
    }
}
