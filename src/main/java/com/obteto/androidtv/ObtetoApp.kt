/*
 * Holds the app's state in remembered holders and switches between screens by the string in
 * `screen`, passing state and callbacks to each screen composable. Local functions load catalogs,
 * search, preview and play entries, check parental PINs and sign in, and write their results into
 * these holders. Effects keyed on validatedSession restart the favourites sync, the update check
 * and the hourly refresh after each sign-in. Most loads carry a generation counter, so an answer
 * overtaken by a newer request is dropped. One TvLivePlaybackSession serves both live previews and
 * full-screen live playback, and is closed whenever no live content is on screen.
 */
package com.obteto.androidtv

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The app's root: holds the app state and shows the screen named by `screen`, "login" first, or
 * "startup" while a saved session is checked.
 */
@Composable
fun ObtetoApp(forceMobile: Boolean, television: Boolean) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()
    val activity = context as? MainActivity
    // Remote input is assumed whenever the mobile layout is not forced.
    val isRemoteInput = !forceMobile
    // App-wide settings and per-account settings share this one preferences file. Per-account keys
    // are built with profileKey.
    val preferences = remember { appContext.getSharedPreferences("obteto_android_tv", Context.MODE_PRIVATE) }
    // Read once. A stored token starts on the startup screen, which checks it before home opens.
    val storedToken = remember { SessionTokenStore.read(appContext) }

    // Screen names are plain strings matched by the when below. A name it does not match shows no
    // screen, only the background and any PIN dialog.
    val screen = remember { mutableStateOf(if (storedToken != null) "startup" else "login") }
    // The last username is filled in again, but the password always starts empty.
    val username = remember { mutableStateOf(preferences.getString("last_username", "").orEmpty()) }
    val password = remember { mutableStateOf("") }
    val lastError = remember { mutableStateOf("") }
    val loggingIn = remember { mutableStateOf(false) }
    val savedUsernames = remember { mutableStateOf(readSavedUsernames(preferences)) }
    val accountExpiresAt = remember { mutableStateOf("") }
    val expiryNoticeSession = remember { mutableStateOf<ExpiryNoticeSession?>(null) }
    val favoriteEntries = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val recentEntries = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val allEntries = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val liveGuides = remember { mutableStateOf<Map<String, LiveGuide>>(emptyMap()) }
    val selectedLiveChannel = remember { mutableStateOf<Entry?>(null) }
    val guideChannel = remember { mutableStateOf<Entry?>(null) }
    val vodSortByCategory = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The proof of the signed-in session, empty while signed out. Effects keyed on it run again
    // after each sign-in or restore.
    val validatedSession = remember { mutableStateOf("") }
    val selectedSection = remember { mutableIntStateOf(0) }
    val restoreRecentFocus = remember { mutableStateOf(false) }
    val catalogArtworkVersions = remember { mutableStateOf(ArtworkRevisions()) }
    val homeReleaseRefreshKey = remember { mutableIntStateOf(0) }
    val catalogKind = remember { mutableStateOf("live") }

    // Catalogs, live TV lists, guide and refresh.
    val categories = remember { mutableStateOf<List<Shelf>>(emptyList()) }
    val selectedCategory = remember { mutableStateOf("") }
    val entries = remember { mutableStateOf<List<Entry>>(emptyList()) }
    // The kind whose categories and entries are currently loaded. The catalog screen shows these
    // lists only when this matches catalogKind, so one catalog's lists never appear under another.
    val vodCategoriesKind = remember { mutableStateOf("") }
    val catalogTitle = remember { mutableStateOf("") }
    val vodSort = remember { mutableStateOf("") }
    val vodLoading = remember { mutableStateOf(false) }
    val vodCatalogJob = remember { mutableStateOf<Job?>(null) }
    // Increased by each catalog load. A load whose number no longer matches this value drops its
    // answer.
    val vodCatalogGeneration = remember { mutableIntStateOf(0) }
    val vodPage = remember { mutableIntStateOf(1) }
    val vodPageCount = remember { mutableIntStateOf(1) }
    val vodTotal = remember { mutableIntStateOf(0) }
    val loadingMore = remember { mutableStateOf(false) }
    val attemptedLoadMorePage = remember { mutableIntStateOf(0) }
    val loadMoreError = remember { mutableStateOf("") }
    // Snapshot taken when a poster opens, so coming back from that title restores the catalog's
    // category, page, sort and position.
    val catalogReturn = remember { mutableStateOf<VodCatalogReturn?>(null) }
    val pendingVodReturnPosition = remember { mutableStateOf<CatalogReturnPosition?>(null) }
    val movieSearchQuery = remember { mutableStateOf("") }
    val seriesSearchQuery = remember { mutableStateOf("") }
    val vodSearchJob = remember { mutableStateOf<Job?>(null) }
    // The entry openEntry opened last, and the screen Back from its details or playback returns to.
    val openedEntry = remember { mutableStateOf<Entry?>(null) }
    val entryReturnScreen = remember { mutableStateOf("home") }
    // Live playback that leaving the catalog stops (the player sets these).
    val fullscreenTransitionJob = remember { mutableStateOf<Job?>(null) }
    // Increased by each channel switch and whenever the catalog is left, so the result of an older
    // switch is ignored.
    val channelSwitchGeneration = remember { mutableIntStateOf(0) }
    val channelSwitchJob = remember { mutableStateOf<Job?>(null) }
    val playbackUrl = remember { mutableStateOf<String?>(null) }
    // Details that a lists refresh drops when not on screen (the details screen sets these).
    val vodDetail = remember { mutableStateOf<JSONObject?>(null) }
    val selectedEpisode = remember { mutableStateOf<Entry?>(null) }
    // Refreshes of the lists and the guide: by hand from the settings, or every hour while the session lasts.
    val refreshName = remember { mutableStateOf("") }
    val refreshStatus = remember { mutableStateOf("") }
    val refreshFailures = remember { mutableStateOf<Set<String>>(emptySet()) }
    val listVersions = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Both refresh flags start on. An effect below replaces them with the account's stored values.
    val autoRefreshLists = remember { mutableStateOf(true) }
    val autoRefreshEpg = remember { mutableStateOf(true) }
    // One refresher shared by manual and hourly refreshes. Every request goes through
    // ObtetoApi.request, and a reply with status 429 counts as rate limiting.
    val catalogRefresher = remember {
        CatalogRefresher(rateLimited = { (it as? ApiException)?.statusCode == 429 }) { path, method ->
            ObtetoApi.request(path, method)
        }
    }

    // Movies and series keep separate search texts. Any kind other than movies uses the series
    // text.
    fun searchQuery() = if (catalogKind.value == "movies") movieSearchQuery else seriesSearchQuery

    // Shows a category of the movie or series catalog ("" opens the catalog at its first category).
    fun requestVod(categoryId: String) = RequestVodCallback(
        categoryId, scope, vodLoading, vodPage, entries, loadingMore, lastError, selectedCategory, searchQuery(),
        categories, vodPageCount, attemptedLoadMorePage, vodTotal, loadMoreError, vodCatalogGeneration, catalogKind,
        screen, vodCatalogJob, vodCategoriesKind, vodSortByCategory, vodSort, recentEntries, favoriteEntries,
    ).invoke()

    fun loadMoreVod() = obtetoAppLoadMoreVod(
        scope, catalogKind, selectedCategory, vodSort, searchQuery(), vodPage, vodPageCount, entries, loadingMore,
        attemptedLoadMorePage, loadMoreError, vodCatalogGeneration,
    )

    // Filters the channels already loaded, with no request. recentEntries and favoriteEntries are
    // passed along to liveEntriesFor together with the category id.
    fun showLiveCategory(categoryId: String) {
        selectedCategory.value = categoryId
        entries.value = allEntries.liveEntriesFor(recentEntries, favoriteEntries, categoryId)
    }

    // The live catalog: channels and categories (kept while they are loaded), then the guide.
    fun openLive() {
        // Channels already loaded for live are shown again from memory, in the category last
        // selected.
        if (vodCategoriesKind.value == "live" && allEntries.value.isNotEmpty()) {
            showLiveCategory(selectedCategory.value)
            return
        }
        // Cancels any earlier catalog load and takes a new generation. For example, a load holding
        // generation 4 is cancelled when this one takes 5, and if its reply still arrives, the
        // check after the request drops it.
        vodCatalogJob.value?.cancel()
        val generation = ++vodCatalogGeneration.intValue
        vodLoading.value = true
        lastError.value = ""
        vodCatalogJob.value = scope.launch {
            try {
                // parseCatalog receives the guides already loaded alongside the catalog reply.
                val (shelves, channels) = parseCatalog(ObtetoApi.request("/api/app/catalog"), liveGuides.value)
                // A newer load started meanwhile, so this reply is dropped without touching the
                // lists.
                if (generation != vodCatalogGeneration.intValue) return@launch
                allEntries.value = channels
                categories.value = shelves
                vodCategoriesKind.value = "live"
                showLiveCategory(initialCategoryId("live", shelves.map { it.id to it.name }))
                // Loading ends before loadLiveGuides runs, so the channels show while the guides
                // are still loading.
                vodLoading.value = false
                loadLiveGuides(liveGuides, allEntries, catalogKind, selectedCategory, recentEntries, favoriteEntries, entries)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation != vodCatalogGeneration.intValue) return@launch
                lastError.value = clientFailureMessage(error, "No se pudieron cargar los canales.")
                entries.value = emptyList()
            } finally {
                // Only the newest load clears the flag, so an older load finishing cannot hide a
                // newer load's progress.
                if (generation == vodCatalogGeneration.intValue) vodLoading.value = false
            }
        }
    }

    // Entering a catalog: back from a title, the movie or series catalog as it was left.
    fun openCatalog() {
        // The title is the label of the CatalogSection whose key equals the kind, or empty if none
        // matches.
        catalogTitle.value = CatalogSection.entries.firstOrNull { it.key == catalogKind.value }?.label.orEmpty()
        lastError.value = ""
        if (catalogKind.value == "live") return openLive()
        val back = catalogReturn.value
        // The snapshot is taken out here, so it is used at most once.
        catalogReturn.value = null
        // Restored only when the snapshot is of the kind being opened. Otherwise the lists are
        // emptied and the catalog starts again at its first category.
        if (back != null && back.kind == catalogKind.value) {
            categories.value = back.categories
            vodCategoriesKind.value = back.kind
            selectedCategory.value = back.category
            entries.value = back.entries
            vodSort.value = back.sort
            vodPage.intValue = back.page
            vodPageCount.intValue = back.pageCount
            vodTotal.intValue = back.total
            // The saved position waits in pendingVodReturnPosition until the catalog screen
            // applies it.
            pendingVodReturnPosition.value = back.position
            return
        }
        pendingVodReturnPosition.value = null
        categories.value = emptyList()
        entries.value = emptyList()
        vodTotal.intValue = 0
        requestVod("")
    }

    fun changeVodSort() {
        // Moves to the next entry of VOD_SORTS, wrapping to the first. An unknown current sort
        // gives index -1, so the first sort follows. For example, with 3 sorts and the current one
        // at index 2, (2 + 1) % 3 = 0.
        val next = VOD_SORTS[(VOD_SORTS.indexOfFirst { it.first == vodSort.value } + 1) % VOD_SORTS.size].first
        // The sort is stored per kind and category under "kind:category". The whole map is saved
        // as JSON in the account's vod_sorts preference, then the category loads again with the
        // new sort.
        vodSortByCategory.value = vodSortByCategory.value + ("${catalogKind.value}:${selectedCategory.value}" to next)
        preferences.edit().putString(profileKey(username, "vod_sorts"), JSONObject(vodSortByCategory.value).toString()).apply()
        requestVod(selectedCategory.value)
    }

    // The text is stored at once, and the request waits 400 ms. Each call cancels the waiting job,
    // so only a 400 ms pause in typing sends a request.
    fun searchVod(text: String) {
        searchQuery().value = text
        vodSearchJob.value?.cancel()
        vodSearchJob.value = scope.launch {
            delay(400)
            requestVod(selectedCategory.value)
        }
    }

    // A favourite matches on both id and type.
    fun isFavorite(entry: Entry) = favoriteEntries.value.any { it.id == entry.id && it.type == entry.type }

    // Favourites kept in step with the portal's profile: after sign-in or restore, and after each change.
    val favoriteSyncJob = remember { mutableStateOf<Job?>(null) }
    // Each sync replaces the job reference. The effect below cancels a running sync whenever the
    // session changes, and starts a new one while signed in.
    fun syncFavorites() {
        favoriteSyncJob.value = scope.launch {
            syncAccountProfileQuietly(preferences, username, scope, favoriteSyncJob, favoriteEntries)
        }
    }
    LaunchedEffect(validatedSession.value) {
        favoriteSyncJob.value?.cancel()
        if (validatedSession.value.isNotEmpty()) syncFavorites()
    }

    fun toggleFavorite(entry: Entry) {
        // A new favourite goes to the front of the list.
        favoriteEntries.value = if (isFavorite(entry)) {
            favoriteEntries.value.filterNot { it.id == entry.id && it.type == entry.type }
        } else {
            listOf(entry) + favoriteEntries.value
        }
        // The change is saved and marked as pending locally before any sync runs.
        writeEntries(preferences, profileKey(username, "favorites"), favoriteEntries.value)
        markFavoritesChanged(preferences, username)
        // A sync running now sends this change too when it ends.
        if (favoriteSyncJob.value?.isActive != true) syncFavorites()
    }

    // Parental control.
    // The keys a right PIN unlocked in this session, and the entry waiting for the PIN with what it opens.
    val parentalUnlocked = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The entry waiting for its PIN, with the action to run once the PIN is accepted. The PIN
    // dialog shows while this is set.
    val parentalPinEntry = remember { mutableStateOf<Pair<Entry, () -> Unit>?>(null) }
    // Unlocks last only until the session changes.
    LaunchedEffect(validatedSession.value) { parentalUnlocked.value = emptySet() }

    // True while parental control blocks the entry (its type is the kind) and no right PIN unlocked it.
    fun needsParentalPin(entry: Entry): Boolean {
        // Both checks must pass. requiresParentalPin decides for the entry's kind, then the stored
        // selection's needsPin looks at the session's unlocks and the entry's id and parent id.
        val parentalOn = parentalControlOn(preferences)
        val hasPin = hasParentalPin(preferences)
        return requiresParentalPin(parentalOn, hasPin, entry.type) && readParentalSelection(preferences)
            .needsPin(parentalOn, hasPin, parentalUnlocked.value, entry.type, entry.id, entry.parentId)
    }

    // Opens at once, or once the right PIN is entered when parental control blocks the entry.
    fun withParentalPin(entry: Entry, open: () -> Unit) {
        // Entries that need no PIN open at once. Blocked ones wait in parentalPinEntry for the
        // dialog.
        if (needsParentalPin(entry)) parentalPinEntry.value = entry to open else open()
    }

    // For the settings: refreshes the lists (all, or one section) or the guide now.
    fun refreshLists(section: CatalogSection = CatalogSection.ALL) = obtetoAppRefreshLists(
        profileKey(username, ""), scope, refreshName, lastError, refreshStatus, refreshFailures, catalogRefresher,
        preferences, liveGuides, allEntries, guideChannel, selectedLiveChannel, catalogKind, screen, categories,
        selectedCategory, recentEntries, favoriteEntries, entries, listVersions, catalogArtworkVersions,
        homeReleaseRefreshKey, vodDetail, selectedEpisode, vodCatalogJob, vodCatalogGeneration, vodLoading,
        catalogReturn, pendingVodReturnPosition, catalogTitle, vodPage, vodPageCount, vodTotal, loadingMore,
        attemptedLoadMorePage, loadMoreError, vodSortByCategory, vodCategoriesKind, movieSearchQuery,
        seriesSearchQuery, vodSort, accountExpiresAt, validatedSession, overlayCatalogLoading = false, section = section,
    )

    // Manual guide refresh from the settings, showing its progress in refreshStatus.
    fun refreshEpg() = obtetoAppRefreshEpg(
        scope, refreshName, refreshStatus, lastError, catalogRefresher, liveGuides, allEntries, catalogKind, screen,
        selectedCategory, recentEntries, favoriteEntries, entries, showRefreshFeedback = true,
    )

    // Search: the channels, movies and series whose name holds the search screen's text.
    val searchText = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val searchLoading = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf("") }
    val searchJob = remember { mutableStateOf<Job?>(null) }

    // Each call cancels the pending search. A blank text clears the results at once, with no
    // request. After 400 ms, the channels are filtered locally by the trimmed text, ignoring case.
    // The first page of movies and then of series by name is appended after the channels.
    fun searchAll(text: String) {
        searchText.value = text
        searchJob.value?.cancel()
        searchError.value = ""
        searchLoading.value = text.isNotBlank()
        if (text.isBlank()) {
            searchResults.value = emptyList()
            return
        }
        searchJob.value = scope.launch {
            delay(400)
            try {
                // Channels are loaded first if none are loaded yet, so a search works before the
                // live catalog has opened.
                if (allEntries.value.isEmpty()) loadLiveEntries(allEntries)
                val channels = allEntries.value.filter { it.name.contains(text.trim(), ignoreCase = true) }
                searchResults.value = channels + listOf("movies", "series").flatMap { kind ->
                    vodEntries(ObtetoApi.catalog(vodPath(kind, "all", "name", text, 1), ObtetoApi.token))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                searchError.value = clientFailureMessage(error, "No se pudo buscar.")
                searchResults.value = emptyList()
            }
            // Not reached when the search is cancelled. The newer search that cancelled it already
            // set the loading flag for itself.
            searchLoading.value = false
        }
    }

    // Details of movies and series.
    // The details (the movie's or the series') are in vodDetail; the episode whose preview shows in selectedEpisode.
    val detailGeneration = remember { mutableIntStateOf(0) }
    val detailError = remember { mutableStateOf<String?>(null) }
    val detailEpisodesLoading = remember { mutableStateOf(false) }
    val seriesId = remember { mutableStateOf("") }
    val detailEpisodes = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val seriesEpisodeQueue = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val episodePositions = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val watchedEpisodeIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val episodePlayedAt = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    // The selected episode's preview source (url to format).
    val episodePreviewSource = remember { mutableStateOf("" to "") }

    // The focused episode's preview: the url and format of its play reply.
    fun previewEpisode(episode: Entry) {
        // The source is cleared before the request, so the previous episode's preview does not
        // play while the new one is asked for.
        selectedEpisode.value = episode
        episodePreviewSource.value = "" to ""
        scope.launch {
            val reply = try {
                ObtetoApi.request(
                    "/api/app/play", "POST",
                    JSONObject().put("kind", "episode").put("id", episode.id).put("seriesId", episode.parentId),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed play request leaves the preview empty and shows no error.
                return@launch
            }
            // An answer for an episode that is no longer selected is dropped.
            if (selectedEpisode.value == episode) {
                episodePreviewSource.value = playbackSourceUrl(reply.optString("url")) to reply.optString("format")
            }
        }
    }

    // Playback.
    // What the player screen plays: a live channel (selectedLiveChannel) or a movie or episode
    // (vodPlaybackRequest), from the portal or a downloaded file.
    val vodPlaybackRequest = remember { mutableStateOf<JSONObject?>(null) }
    val playingLocalDownload = remember { mutableStateOf(false) }
    val localPlaybackUri = remember { mutableStateOf<Uri?>(null) }
    val playerEntry = remember { mutableStateOf<Entry?>(null) }
    val playerChannels = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val playerReturnScreen = remember { mutableStateOf("home") }
    // One player for live TV, from a channel's preview to full screen and back; on television its
    // video is drawn under the screens, where the preview leaves room for it.
    val liveSession = remember { TvLivePlaybackSession { createPlaybackPlayer(appContext, true, television) } }
    // Only with remote input does live video get a placement drawn under the screens. It uses the
    // saved video size and zoom, with zoom 1 by default.
    val livePlacement = remember {
        if (isRemoteInput) {
            TvLiveVideoPlacement(VodVideoSize.from(preferences.getString("video_size", null)), preferences.getFloat("video_zoom", 1f))
        } else {
            null
        }
    }
    DisposableEffect(liveSession) { TvLiveSessionDispose(liveSession) }
    // True only on the live catalog, or while the player shows a live entry.
    val liveOnScreen = when (screen.value) {
        "catalog" -> catalogKind.value == "live"
        "player" -> playerEntry.value?.type == "live"
        else -> false
    }
    // Leaving live TV frees its player (and its decoder) for what plays next.
    LaunchedEffect(liveOnScreen) { if (!liveOnScreen) liveSession.close() }
    // The previewed channel's stream: playbackUrl (with its format and channel), asked for in
    // channelSwitchJob; an answer a newer switch overtook lets its ticket go.
    val playbackFormat = remember { mutableStateOf("") }
    val playbackChannel = remember { mutableStateOf<Entry?>(null) }
    val channelSwitchAttempt = remember { mutableIntStateOf(0) }
    val channelSwitchError = remember { mutableStateOf("") }

    fun switchChannel(entry: Entry) {
        // Each switch takes a new generation and resets the attempt counter and error for the new
        // channel.
        val generation = ++channelSwitchGeneration.intValue
        channelSwitchAttempt.intValue = 0
        channelSwitchError.value = ""
        // The channel already playing in the live player (back from full screen) goes on.
        val current = liveSession.player().currentMediaItem?.takeIf { it.mediaId == entry.id }
        val currentUrl = current?.localConfiguration?.uri?.toString().orEmpty()
        // When the player's current item is this channel, its url is offered to canContinue. If it
        // may go on, that url is reused and no stream is requested. For any other channel, an
        // empty url is checked.
        if (liveSession.canContinue(currentUrl)) {
            playbackChannel.value = entry
            playbackUrl.value = currentUrl
            return
        }
        channelSwitchJob.value = scope.launch {
            try {
                // Failures are retried as liveRequestRetries decides. Each attempt number is shown
                // only while this switch is still the newest. A null source becomes an
                // IOException.
                val source = withLiveRequestRecovery(
                    onRetry = { if (generation == channelSwitchGeneration.intValue) channelSwitchAttempt.intValue = it },
                    shouldRetry = ::liveRequestRetries,
                ) { livePreviewSource(entry) ?: throw IOException("No se pudo iniciar este canal.") }
                // Overtaken by a newer switch: the ticket found in the stream url, if any, is
                // released with the session, and nothing is shown.
                if (generation != channelSwitchGeneration.intValue) {
                    playbackTicket(source.first)?.let { PlaybackStops.release(it, validatedSession.value) }
                    return@launch
                }
                playbackChannel.value = entry
                playbackFormat.value = source.second
                playbackUrl.value = source.first
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the newest switch shows its failure. An older one fails silently.
                if (generation == channelSwitchGeneration.intValue) {
                    channelSwitchError.value = clientFailureMessage(error, "No se pudo iniciar este canal.")
                }
            }
        }
    }

    // The previewed channel's stream, if it is this channel's.
    fun livePlayback(entry: Entry) =
        playbackUrl.value?.takeIf { playbackChannel.value?.id == entry.id }?.let { it to playbackFormat.value }

    // Plays an entry full screen: a live channel (channel keys then step through [channels]), a
    // movie or an episode; it joins the recently watched.
    fun playEntry(entry: Entry, channels: List<Entry> = allEntries.value) {
        val live = entry.type == "live"
        val switching = channelSwitchJob.value
        // A live entry chosen while a switch is still asking for its stream waits for that job,
        // then runs playEntry again. The waiting job is kept so that leaving the catalog can
        // cancel it.
        if (live && switching?.isActive == true) {
            // OK while the preview's stream is asked for: full screen once it is there.
            fullscreenTransitionJob.value = scope.launch {
                switching.join()
                playEntry(entry, channels)
            }
            return
        }
        // The return screen is not overwritten while already on the player. For example, stepping
        // through channels keeps the screen the player was first opened from.
        if (screen.value != "player") playerReturnScreen.value = screen.value
        selectedLiveChannel.value = if (live) entry else null
        // Live entries need no VOD request. Others get a request with their canonical kind and id,
        // and an episode also gets its seriesId.
        vodPlaybackRequest.value = if (live) null else JSONObject()
            .put("kind", ContentKind.canonical(entry.type))
            .put("id", entry.id)
            .apply { if (entry.type == "episode") put("seriesId", entry.parentId) }
        playingLocalDownload.value = false
        localPlaybackUri.value = null
        if (live) playerChannels.value = channels
        // An episode records when it was played, under a key holding its series id and episode id.
        if (entry.type == "episode") {
            preferences.edit()
                .putLong(profileKey(username, "episode_played_${entry.parentId}_${entry.id}"), System.currentTimeMillis())
                .apply()
        }
        // The entry moves to the front of the recents, dropping any copy with the same id and
        // canonical kind, with the list capped at 50. For example, replaying the tenth entry makes
        // it first, and the list still holds at most 50.
        recentEntries.value = (listOf(entry) + recentEntries.value.filterNot {
            it.id == entry.id && ContentKind.canonical(it.type) == ContentKind.canonical(entry.type)
        }).take(50)
        writeEntries(preferences, profileKey(username, "recent"), recentEntries.value)
        playerEntry.value = entry
        screen.value = "player"
    }

    // Opens a channel, movie, series or episode (from a catalog, home or the guide): details show
    // a movie or series, the player plays a channel or an episode; Back returns to entryReturnScreen.
    fun openEntry(entry: Entry, channels: List<Entry> = allEntries.value) {
        // A blocked channel or title asks for the PIN first.
        if (needsParentalPin(entry)) {
            // After the PIN, openEntry runs again from the start, so the checks run once more with
            // the key now unlocked.
            parentalPinEntry.value = entry to { openEntry(entry, channels) }
            return
        }
        // Channels and episodes play at once; movies and series open their details.
        if (entry.type == "live" || entry.type == "episode") return playEntry(entry, channels)
        openedEntry.value = entry
        // Back from the details returns to the screen that opened them.
        entryReturnScreen.value = screen.value
        screen.value = "details"
    }

    // TV recordings: how the next one is scheduled (from a programme of the guide or by start and
    // length), its channel and draft; choosingProgramme while the guide is open to pick the programme.
    val recordingSource = remember { mutableStateOf(RecordingScheduleSource.GUIDE) }
    val recordingChannel = remember { mutableStateOf<RecordingChannel?>(null) }
    val recordingDraft = remember { mutableStateOf<RecordingDraft?>(null) }
    val choosingProgramme = remember { mutableStateOf(false) }
    // Alarms lost while the app was stopped are armed again (and recordings past their end closed).
    LaunchedEffect(Unit) { TvRecordings.restoreAlarms(appContext) }

    // Plays a downloaded movie or episode from [uri] (for the downloads: localDownloadUri).
    fun playLocalFile(entry: Entry, uri: Uri) {
        // playEntry resets the local-file state, so the file flag and uri have to be set after it.
        playEntry(entry)
        playingLocalDownload.value = true
        localPlaybackUri.value = uri
    }

    // A live channel's preview where the catalog shows it; a channel behind the PIN shows none (the
    // channel left stops) until its key is unlocked.
    val livePreview: @Composable (Entry, Modifier) -> Unit = { entry, modifier ->
        if (needsParentalPin(entry)) {
            // A blocked channel gets no preview, and the shared player is stopped once for each
            // channel id shown.
            LaunchedEffect(entry.id) { liveSession.player().stop() }
        } else {
            LiveChannelPreview(
                entry, liveSession, livePlacement, screen, livePlayback(entry), channelSwitchAttempt.intValue,
                channelSwitchError.value, ::switchChannel, modifier,
            )
        }
    }

    // Settings, speed test and app update.
    val browserUpdateInfo = remember { mutableStateOf<JSONObject?>(null) }
    val updateStatus = remember { mutableStateOf("") }
    // The dismissed version is read from preferences, so a dismissal lasts across launches.
    val dismissedBrowserUpdateVersion = remember { mutableStateOf(preferences.getString("dismissed_update_version", null)) }
    val downloadingUpdate = remember { mutableStateOf(false) }
    val hasDownloader = remember { mutableStateOf(false) }
    // After each sign-in: earlier update downloads are cleaned and the portal asked for a newer version.
    LaunchedEffect(validatedSession.value) {
        val session = validatedSession.value
        // Nothing runs while signed out.
        if (session.isEmpty()) return@LaunchedEffect
        // Earlier update downloads are cleaned only on television.
        if (television) TvUpdateFiles.removeLegacyDownloads(appContext, preferences, APP_VERSION)
        checkBrowserUpdateNotice(session, browserUpdateInfo, updateStatus, screen, dismissedBrowserUpdateVersion, screen)
    }

    // The version shown stays dismissed (a required one still opens again) and home returns.
    fun dismissUpdate() {
        // Dismisses the version shown now. A missing update info stores null.
        dismissedBrowserUpdateVersion.value = browserUpdateInfo.value?.optString("version")
        preferences.edit().putString("dismissed_update_version", dismissedBrowserUpdateVersion.value).apply()
        screen.value = "home"
    }

    // Where downloads go (read again each time the settings show) and the outcome of a change.
    val downloadStorage = remember { mutableStateOf(ContentDownloadStorage.Options()) }
    val changingDownloadFolder = remember { mutableStateOf(false) }
    val settingsStatus = remember { mutableStateOf("") }
    val chooseDownloadDestination = remember {
        ChooseDownloadDestinationAction(scope, changingDownloadFolder, appContext, downloadStorage, settingsStatus)
    }

    // Watch states of the signed-in account, read again whenever the preferences change.
    val preferencesRevision = remember { mutableIntStateOf(0) }
    DisposableEffect(preferences) {
        // Every preference change increases the revision, which makes watchLibrary and the
        // auto-refresh flags read the preferences again.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> preferencesRevision.intValue++ }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        PreferenceListenerDispose(preferences, listener)
    }
    // Rebuilt when the account or any preference changes.
    val watchLibrary = remember(username.value, preferencesRevision.intValue) {
        WatchLibrary.fromPreferences(preferences.all, profileKey(username, ""))
    }

    // Signs in with the entered credentials; a refusal stays on the login screen with its text.
    fun submitLogin(credentials: SavedCredentials? = null) {
        // A second submit while one is still running is ignored.
        if (loggingIn.value) return
        loggingIn.value = true
        lastError.value = ""
        scope.launch {
            try {
                if (credentials != null) {
                    restoreSavedLogin(
                        credentials, appContext, preferences, username, accountExpiresAt, expiryNoticeSession,
                        savedUsernames, favoriteEntries, recentEntries, vodSortByCategory, password,
                        validatedSession, screen,
                    )
                } else {
                    // A fresh sign-in first logs out any session the API still holds a token for.
                    ObtetoApi.token?.let { logoutPreviousSession(it) }
                    performLogin(
                        appContext, username, password, preferences, accountExpiresAt, expiryNoticeSession,
                        savedUsernames, favoriteEntries, recentEntries, vodSortByCategory, validatedSession,
                        screen,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                lastError.value = clientFailureMessage(error, "No se pudo iniciar sesión.")
            } finally {
                // The busy flag is cleared on success, on failure and on cancellation alike.
                loggingIn.value = false
            }
        }
    }

    // A stored session is checked with the portal (signing in again on a 401 with saved
    // credentials) before home opens; failures and the deadline return to the login screen.
    val startupRunner = remember { SessionStartupRunner<Pair<String, JSONObject>>(scope) }
    DisposableEffect(startupRunner) { StartupRunnerDispose(startupRunner) }
    // Runs only with a stored token. On success the API token is set, saved again only if it
    // changed, and finishLogin leaves startup. On failure or timeout the screen returns to login
    // with a message.
    LaunchedEffect(startupRunner) {
        if (storedToken == null) return@LaunchedEffect
        startupRunner.start(
            restore = { resolveSavedSession(storedToken, SessionTokenStore.readCredentials(appContext)) },
            onReady = { (token, user) ->
                ObtetoApi.token = token
                if (token != storedToken) SessionTokenStore.save(appContext, token)
                finishLogin(
                    preferences, username, accountExpiresAt, expiryNoticeSession, savedUsernames,
                    favoriteEntries, recentEntries, vodSortByCategory, password, validatedSession, screen, user,
                )
            },
            onFailure = { error ->
                lastError.value = clientFailureMessage(error, "No se pudo recuperar la sesión.")
                screen.value = "login"
            },
            onTimeout = {
                lastError.value = "El servidor no responde. Comprueba la conexión e inténtalo de nuevo."
                screen.value = "login"
            },
        )
    }

    // Automatic refresh of the lists and the guide every hour while the session lasts, as the
    // account's settings say.
    LaunchedEffect(username.value, preferencesRevision.intValue) {
        // Read per account, with refresh on when nothing is stored.
        autoRefreshLists.value = preferences.getBoolean(profileKey(username, "auto_refresh_lists"), true)
        autoRefreshEpg.value = preferences.getBoolean(profileKey(username, "auto_refresh_epg"), true)
    }
    // A catalog snapshot from an earlier session is dropped.
    LaunchedEffect(validatedSession.value) { catalogReturn.value = null }
    // Restarts whenever the session or either flag changes. The next guide refresh is an hour
    // away, or never (Long.MAX_VALUE) while guide refresh is off. The next lists refresh is an
    // hour away in both cases. For example, at now = T, both due times are T + 3,600,000 ms.
    LaunchedEffect(validatedSession.value, autoRefreshLists.value, autoRefreshEpg.value) {
        val proof = validatedSession.value
        if (proof.isEmpty()) return@LaunchedEffect
        val interval = 3_600_000L
        val now = System.currentTimeMillis()
        autoRefreshLoop(
            proof, Ref.LongRef().apply { element = if (autoRefreshEpg.value) now + interval else Long.MAX_VALUE },
            Ref.LongRef().apply { element = now + interval }, interval, preferences,
            profileKey(username, "lists_refreshed_at"), autoRefreshLists, profileKey(username, ""), scope, refreshName,
            lastError, refreshStatus, refreshFailures, catalogRefresher, liveGuides, allEntries, guideChannel,
            selectedLiveChannel, catalogKind, screen, categories, selectedCategory, recentEntries, favoriteEntries,
            entries, listVersions, catalogArtworkVersions, homeReleaseRefreshKey, vodDetail, selectedEpisode,
            vodCatalogJob, vodCatalogGeneration, vodLoading, catalogReturn, pendingVodReturnPosition, catalogTitle, vodPage,
            vodPageCount, vodTotal, loadingMore, attemptedLoadMorePage, loadMoreError, vodSortByCategory,
            vodCategoriesKind, movieSearchQuery, seriesSearchQuery, vodSort, accountExpiresAt, validatedSession,
            autoRefreshEpg,
        )
    }

    // The expiry notice is only allowed to show while home is on screen.
    val expiryNotice = rememberExpiryNotice(expiryNoticeSession.value, screen.value == "home")
    CompositionLocalProvider(
        LocalExpiryNotice provides expiryNotice,
        LocalWatchLibrary provides watchLibrary,
        LocalTvLiveVideoPlacement provides livePlacement,
        LocalArtworkRevisions provides catalogArtworkVersions.value,
    ) {
        Box(Modifier.fillMaxSize().background(Color(0xFF050B15))) {
            // Playback: live video on television, under the screen that shows it.
            if (livePlacement != null && liveOnScreen) {
                // Drawn first inside the Box, so the screens lie over it. It is full screen only
                // while the player screen shows.
                TvLiveVideoSurface(liveSession, livePlacement, fullscreen = screen.value == "player", previewZoom = false)
            }
            // Every screen reads and writes the shared holders above. Moving between screens is a
            // matter of setting screen.value.
            when (screen.value) {
                "startup" -> TvText(
                    "Conectando…",
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 20,
                )
                "login" -> LoginScreen(
                    television = television,
                    username = username,
                    password = password,
                    error = lastError.value,
                    busy = loggingIn.value,
                    savedUsernames = savedUsernames.value,
                    onSubmit = { submitLogin() },
                    onSavedLogin = { name ->
                        SessionTokenStore.readCredentials(appContext, name)?.let { submitLogin(it) }
                            ?: run { username.value = name; lastError.value = "Escribe la contraseña de $name." }
                    },
                    onRemoveSaved = { name ->
                        SessionTokenStore.clearCredentials(appContext, name)
                        savedUsernames.value = savedUsernames.value.filterNot { it == name }
                        preferences.edit()
                            .putString("saved_usernames", org.json.JSONArray(savedUsernames.value).toString())
                            .apply()
                    },
                )
                "home" -> PortalScreen(
                    isRemoteInput = isRemoteInput,
                    session = validatedSession.value,
                    selectedSection = selectedSection,
                    restoreRecentFocus = restoreRecentFocus,
                    selectedLiveChannel = selectedLiveChannel.value,
                    liveGuides = liveGuides.value,
                    recentEntries = recentEntries.value,
                    favoriteEntries = favoriteEntries.value,
                    artwork = catalogArtworkVersions.value,
                    releaseRefreshKey = homeReleaseRefreshKey.intValue,
                    onOpenCatalog = { kind ->
                        catalogKind.value = kind
                        screen.value = "catalog"
                    },
                    onOpenSearch = { screen.value = "search" },
                    onOpenEntry = ::openEntry,
                    onOpenRelease = { release ->
                        catalogKind.value = if (release.kind == "movie") "movies" else "series"
                        screen.value = "catalog"
                        openEntry(Entry(release.id, release.title, poster = release.posterUrl, type = release.kind, rating = release.rating))
                    },
                    onExit = { activity?.finish() },
                ) { firstAction, navLeft ->
                    SettingsSection(
                        firstAction, navLeft, username, accountExpiresAt.value, autoRefreshLists, autoRefreshEpg,
                        refreshStatus = refreshStatus.value,
                        onRefreshLists = { refreshLists() },
                        onRefreshEpg = { refreshEpg() },
                        updateStatus = updateStatus.value,
                        onCheckUpdate = {
                            scope.launch {
                                try {
                                    // A check that finds a new version opens the update screen.
                                    // Otherwise only the status text changes.
                                    openUpdateScreenIfNeeded(browserUpdateInfo, updateStatus, screen)
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    updateStatus.value = clientFailureMessage(error, "No se pudo comprobar si hay una nueva versión.")
                                }
                            }
                        },
                        downloadStorage = downloadStorage,
                        changingDownloadFolder = changingDownloadFolder.value,
                        settingsStatus = settingsStatus.value,
                        onChooseDownloadDestination = chooseDownloadDestination,
                        onLogout = {
                            scope.launch {
                                // Logout runs in the composition's scope and clears the account's
                                // lists and state before returning to login.
                                logoutAction(
                                    appContext, this@Box, accountExpiresAt, expiryNoticeSession, favoriteEntries,
                                    recentEntries, allEntries, liveGuides, selectedLiveChannel, guideChannel,
                                    username, password, lastError, screen,
                                )
                            }
                        },
                    )
                }
                // Catalog screens.
                "catalog" -> CatalogScreen(
                    isMobileApp = forceMobile,
                    kind = catalogKind.value,
                    title = catalogTitle.value,
                    // Lists of another catalog never show while this one loads.
                    categories = categories.value.takeIf { vodCategoriesKind.value == catalogKind.value }.orEmpty(),
                    selectedCategory = selectedCategory.value,
                    entries = entries.value.takeIf { vodCategoriesKind.value == catalogKind.value }.orEmpty(),
                    loading = vodLoading.value,
                    error = lastError.value,
                    page = vodPage.intValue,
                    pageCount = vodPageCount.intValue,
                    total = vodTotal.intValue,
                    loadingMore = loadingMore.value,
                    loadMoreError = loadMoreError.value,
                    sort = vodSort.value,
                    query = searchQuery().value,
                    liveGuides = liveGuides.value,
                    selectedLive = selectedLiveChannel.value,
                    pendingVodReturnPosition = pendingVodReturnPosition,
                    isFavorite = ::isFavorite,
                    onOpen = ::openCatalog,
                    onCategory = { id -> if (catalogKind.value == "live") showLiveCategory(id) else requestVod(id) },
                    onRetry = { if (catalogKind.value == "live") openLive() else requestVod(selectedCategory.value) },
                    onLoadMore = { if (loadMoreError.value.isBlank() && vodCatalogJob.value?.isActive != true) loadMoreVod() },
                    onRetryLoadMore = { loadMoreError.value = ""; loadMoreVod() },
                    onSort = ::changeVodSort,
                    onSearch = ::searchVod,
                    onEntry = { openEntry(it, entries.value) },
                    onPosterOpen = { _, position ->
                        catalogReturn.value = VodCatalogReturn(
                            catalogKind.value, catalogTitle.value, categories.value, selectedCategory.value, entries.value,
                            vodSort.value, vodPage.intValue, vodPageCount.intValue, vodTotal.intValue, position,
                        )
                    },
                    onFavorite = ::toggleFavorite,
                    onFocusedChannel = { selectedLiveChannel.value = it },
                    onGuide = {
                        withParentalPin(Entry("", "la guía de TV", type = "guide")) {
                            // The guide opens on the focused channel, or the first one listed. The
                            // guide is checked as an entry of type guide, so parental control can
                            // block it too.
                            guideChannel.value = selectedLiveChannel.value ?: entries.value.firstOrNull()
                            lastError.value = ""
                            screen.value = "guide"
                        }
                    },
                    onLeave = LeaveCatalogAction(
                        catalogKind, fullscreenTransitionJob, channelSwitchGeneration, channelSwitchJob, playbackUrl,
                        selectedLiveChannel, screen, vodCatalogJob,
                    ),
                ) { channel -> channel?.let { livePreview(it, Modifier.fillMaxSize().padding(2.dp)) } }
                "guide" -> TvGuideScreen(
                    channels = entries.value.takeIf { catalogKind.value == "live" }.orEmpty().ifEmpty { allEntries.value },
                    liveGuides = liveGuides.value,
                    guideChannel = guideChannel,
                    error = lastError.value,
                    onLoad = {
                        try {
                            // Guides still load even if loading the channels failed. The error is
                            // shown, but the guide screen keeps what it can.
                            if (allEntries.value.isEmpty()) loadLiveEntries(allEntries)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            lastError.value = clientFailureMessage(error, "No se pudieron cargar los canales.")
                        }
                        if (liveGuides.value.isEmpty()) {
                            loadLiveGuides(liveGuides, allEntries, catalogKind, selectedCategory, recentEntries, favoriteEntries, entries)
                        }
                    },
                    onRecordings = {
                        choosingProgramme.value = false
                        screen.value = "recordings"
                    },
                    onProgrammeSelected = if (choosingProgramme.value) { programme ->
                        guideChannel.value?.let { channel ->
                            recordingDraft.value = RecordingDraft(
                                RecordingChannel(channel.id, channel.name), programme.title,
                                programmeEpoch(programme.start), programmeEpoch(programme.end),
                            )
                        }
                        // A picked programme becomes a draft with its channel, title and start and
                        // end times, then the recordings screen shows again.
                        choosingProgramme.value = false
                        screen.value = "recordings"
                    } else {
                        null
                    },
                ) {
                    // Back from the guide returns to the recordings when a programme was being
                    // picked, and to the catalog otherwise.
                    screen.value = if (choosingProgramme.value) "recordings" else "catalog"
                    choosingProgramme.value = false
                }

                // TV recordings screen.
                "recordings" -> RecordingsScreen(
                    owner = username.value,
                    channels = allEntries.value.map { RecordingChannel(it.id, it.name) },
                    source = recordingSource,
                    channelState = recordingChannel,
                    draft = recordingDraft,
                    onChooseProgramme = { channel ->
                        guideChannel.value = allEntries.value.firstOrNull { it.id == channel.id }
                        choosingProgramme.value = true
                        screen.value = "guide"
                    },
                    // A recording plays from its file; not a portal title, it joins no recently watched.
                    onPlay = { recording, uri ->
                        withParentalPin(Entry(recording.channel, recording.title, type = "live")) {
                            // A recording is checked by its channel as if it were a live entry. It
                            // plays as a local file, with no live channel and no VOD request.
                            playerReturnScreen.value = screen.value
                            selectedLiveChannel.value = null
                            vodPlaybackRequest.value = null
                            playingLocalDownload.value = true
                            localPlaybackUri.value = uri
                            playerEntry.value = Entry(recording.id, recording.title)
                            screen.value = "player"
                        }
                    },
                    onBack = { screen.value = "guide" },
                )

                // Search screen.
                "search" -> SearchScreen(
                    isMobileApp = forceMobile,
                    query = searchText.value,
                    results = searchResults.value,
                    loading = searchLoading.value,
                    error = searchError.value,
                    onSearch = ::searchAll,
                    onEntry = ::openEntry,
                    onBack = { screen.value = "home" },
                )

                // Details screen.
                "details" -> openedEntry.value?.let { entry ->
                    // Loads again on each return from the player, so positions and watched marks are fresh.
                    LaunchedEffect(entry) {
                        // Each load takes a new generation and passes it to loadEpisodes with the
                        // counter, so an earlier load's answer can be told apart.
                        val generation = ++detailGeneration.intValue
                        selectedEpisode.value = null
                        detailError.value = null
                        // Another entry than the one shown starts empty.
                        if (vodDetail.value?.optString("id") != entry.id) {
                            vodDetail.value = JSONObject()
                            detailEpisodes.value = emptyList()
                            episodePositions.value = emptyMap()
                            watchedEpisodeIds.value = emptySet()
                            episodePlayedAt.value = emptyMap()
                        }
                        if (entry.type == "series") {
                            seriesId.value = entry.id
                            detailEpisodesLoading.value = true
                            loadEpisodes(
                                entry, validatedSession.value, preferences, generation, detailGeneration, screen,
                                seriesId, vodDetail, detailEpisodes, seriesEpisodeQueue, username,
                                episodePositions, watchedEpisodeIds, episodePlayedAt, detailError, detailEpisodesLoading,
                            )
                        } else {
                            try {
                                vodDetail.value = ObtetoApi.metadata("/api/app/vod/movies/${entry.id}", validatedSession.value)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                // A failed movie load keeps what was shown and puts the error text
                                // in the plot. Copying through toString gives a new object, so the
                                // state holder changes.
                                vodDetail.value = JSONObject(vodDetail.value.toString())
                                    .put("plot", clientFailureMessage(error, "No se pudo cargar la información. Vuelve a abrir la ficha para reintentar."))
                            }
                        }
                    }
                    // Read again when the entry or any preference changes, so a position saved by
                    // the player shows on return.
                    val moviePosition = remember(entry, preferencesRevision.intValue) {
                        preferences.getLong(profileKey(username, "movie_position_${entry.id}"), 0L)
                    }
                    DetailsScreen(
                        televisionLayout = isRemoteInput,
                        entry = entry,
                        information = vodDetail.value ?: JSONObject(),
                        error = detailError.value,
                        episodes = detailEpisodes.value,
                        episodesLoading = detailEpisodesLoading.value,
                        episodePositions = episodePositions.value,
                        watchedEpisodeIds = watchedEpisodeIds.value,
                        episodePlayedAt = episodePlayedAt.value,
                        moviePosition = moviePosition,
                        previewingEpisodeId = selectedEpisode.value?.id,
                        previewSource = episodePreviewSource.value,
                        onPreview = ::previewEpisode,
                        onPlay = { playEntry(it) },
                        favorite = isFavorite(entry),
                        onFavorite = { toggleFavorite(entry) },
                        onWatched = { watched ->
                            val editor = preferences.edit()
                            ManualWatchEdit.changes(profileKey(username, ""), "movie", entry.id, "", watched)
                                .forEach { (key, value) -> if (value == null) editor.remove(key) else editor.putBoolean(key, value) }
                            editor.apply()
                        },
                        onBack = { screen.value = entryReturnScreen.value },
                    ) {
                        // A downloaded item plays from its file through playLocalFile.
                        DetailDownloadActions(entry, detailEpisodes.value, username.value, validatedSession.value) { item, uri ->
                            playLocalFile(item, uri)
                        }
                    }
                }

                // Player screen.
                "player" -> playerEntry.value?.let { entry ->
                    key(entry) {
                        // The key(entry) around this screen makes a different entry start a fresh
                        // PlayerScreen rather than reuse the old one's state.
                        PlayerScreen(
                            entry = entry,
                            isRemoteInput = isRemoteInput,
                            television = television,
                            session = validatedSession.value,
                            preferences = preferences,
                            username = username,
                            screen = screen,
                            liveSession = liveSession,
                            placement = livePlacement,
                            localUri = localPlaybackUri.value,
                            // The preview's stream goes on full screen: its ticket is handed on, not asked for again.
                            liveSource = livePlayback(entry) ?: episodePreviewSource.value.takeIf {
                                // An episode reuses its preview's source only when it is the
                                // selected episode, the source url is set and no local file plays.
                                entry.type == "episode" && selectedEpisode.value?.id == entry.id && it.first.isNotBlank() &&
                                    localPlaybackUri.value == null
                            },
                            renewSource = { resolvePlaybackSource(selectedLiveChannel, vodPlaybackRequest, playingLocalDownload) },
                            onNextEpisode = { playEntry(it) },
                            onChannelStep = { step ->
                                val channels = playerChannels.value
                                val index = channels.indexOfFirst { it.id == entry.id }
                                if (index >= 0 && channels.size > 1) {
                                    // The preview's stream went with the channel left (its ticket is let go).
                                    playbackChannel.value = null
                                    // Steps wrap around the list. mod keeps the index in range, so
                                    // index 0 with step -1 in 5 channels gives 4. The Boolean
                                    // returned tells whether a step was possible.
                                    openEntry(channels[(index + step).mod(channels.size)], channels)
                                }
                                index >= 0 && channels.size > 1
                            },
                            onBack = { screen.value = playerReturnScreen.value },
                        )
                    }
                }

                // Update screen.
                "update" -> {
                    // Checks once each time the update screen opens whether the downloader can be
                    // used.
                    LaunchedEffect(Unit) { checkDownloaderAvailable(appContext, hasDownloader) }
                    UpdateScreen(
                        isTelevision = television,
                        info = browserUpdateInfo.value,
                        status = updateStatus.value,
                        downloading = downloadingUpdate.value,
                        hasDownloader = hasDownloader.value,
                        // The activity starts the browser or the installer (an application context can't without a new task).
                        onDownload = {
                            scope.launch {
                                // Uses the activity's context, as the comment above explains, and
                                // reports the outcome in updateStatus.
                                downloadUpdateOrReport(television, context, downloadingUpdate, browserUpdateInfo, updateStatus)
                            }
                        },
                        onDownloader = { updateStatus.value = AppUpdateLauncher.openOnTv(context) },
                        onDismiss = ::dismissUpdate,
                    )
                }
            }
            // Parental control: a right PIN unlocks the entry's key for the session and opens it.
            parentalPinEntry.value?.let { (entry, open) ->
                ParentalPinDialog("Introduce el PIN para abrir ${entry.name}", { pinAttemptLimiter(preferences).remainingSeconds() }, { pin ->
                    if (!checkParentalPin(preferences, pin)) return@ParentalPinDialog "PIN incorrecto."
                    // A right PIN adds the entry's key to the session's unlocks, closes the dialog
                    // and runs the action. A wrong PIN returns the error text and keeps the dialog
                    // open.
                    parentalUnlocked.value += readParentalSelection(preferences).key(entry.type, entry.id, entry.parentId)
                    parentalPinEntry.value = null
                    open()
                    null
                }) { parentalPinEntry.value = null }
            }
        }
    }
}
