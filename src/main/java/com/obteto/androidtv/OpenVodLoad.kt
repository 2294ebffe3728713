/*
 * Waits briefly, fetches the first page of the VOD catalog for a kind, and shows it only if the
 * load that asked for it is still current. The check runs after the network call and compares the
 * catalog generation, the session token and the expected screen. A load that was superseded in the
 * meantime is dropped. A failed fetch returns silently, while cancellation is still propagated.
 */
package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun openVodLoad(
    kind: String,
    session: String,
    generation: Int,
    expectedScreen: String,
    showingSnapshot: Ref.BooleanRef,
    vodCatalogGeneration: MutableIntState,
    screen: MutableState<String>,
    activeCategoryId: Ref.ObjectRef<String>,
    activeSort: Ref.ObjectRef<String>,
    localCollection: Boolean,
    categories: MutableState<List<Shelf>>,
    vodCategoriesKind: MutableState<String>,
    selectedCategory: MutableState<String>,
    vodSort: MutableState<String>,
    vodPageCount: MutableIntState,
    vodTotal: MutableIntState,
    recentEntries: MutableState<List<Entry>>,
    favoriteEntries: MutableState<List<Entry>>,
    entries: MutableState<List<Entry>>,
    loading: MutableState<Boolean>,
) {
    // Preview of the first page; a failed preview is ignored.
    delay(220)
    // Fixed query: page 1, all categories, sorted by recent, whatever filters are active.
    val previewPath = "/api/app/vod?kind=$kind&page=1&categoryId=all&sort=recent"
    val preview = try {
        ObtetoApi.catalog(previewPath, session)
    } catch (cancellation: CancellationException) {
        // Rethrown so the broad Exception catch below does not swallow coroutine cancellation.
        throw cancellation
    } catch (_: Exception) {
        return
    }
    val stillCurrent = generation == vodCatalogGeneration.intValue &&
        session == ObtetoApi.token &&
        expectedScreen == screen.value
    val previewItems = preview.optJSONArray("items")
    // A missing items array counts as zero, so an empty preview changes nothing.
    val previewCount = previewItems?.length() ?: 0
    if (stillCurrent && previewCount != 0) {
        showFirstPage(
            kind,
            activeCategoryId,
            activeSort,
            localCollection,
            categories,
            vodCategoriesKind,
            selectedCategory,
            vodSort,
            vodPageCount,
            vodTotal,
            recentEntries,
            favoriteEntries,
            entries,
            preview,
            readShelves(preview),
        )
        loading.value = false
        // Tells the caller that the entries on screen now come from this preview.
        showingSnapshot.element = true
    }
}
