package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun openVodLoad(
    kind: String,
    session: String,
    generation: Int,
    expectedScreen: String,
    showingSnapshot: Ref.BooleanRef,
    vodCatalogGenerationDelegate: MutableIntState,
    screenDelegate: MutableState<String>,
    activeCategoryId: Ref.ObjectRef<String>,
    activeSort: Ref.ObjectRef<String>,
    localCollection: Boolean,
    categoriesDelegate: MutableState<List<Shelf>>,
    vodCategoriesKindDelegate: MutableState<String>,
    selectedCategoryDelegate: MutableState<String>,
    vodSortDelegate: MutableState<String>,
    vodPageCountDelegate: MutableIntState,
    vodTotalDelegate: MutableIntState,
    recentEntriesDelegate: MutableState<List<Entry>>,
    favoriteEntriesDelegate: MutableState<List<Entry>>,
    entriesDelegate: MutableState<List<Entry>>,
    loadingDelegate: MutableState<Boolean>,
) {
    // Preview of the first page; a failed preview is ignored.
    delay(220)
    val previewPath = "/api/app/vod?kind=$kind&page=1&categoryId=all&sort=recent"
    val preview = try {
        ObtetoApi.catalog(previewPath, session) as JSONObject
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; any other failure just ends the
        // preview quietly.
        throw cancellation
    } catch (_: Exception) {
        return
    }
    // Checked after the delay and request: a changed catalog generation, session token or screen
    // means this preview is stale and must not overwrite newer state.
    val stillCurrent = generation == vodCatalogGenerationDelegate.intValue &&
        session == ObtetoApi.token &&
        expectedScreen == screenDelegate.value
    val previewItems = preview.optJSONArray("items")
    val previewCount = previewItems?.length() ?: 0
    // An empty preview leaves the loading flag and snapshot flag untouched.
    if (stillCurrent && previewCount != 0) {
        showFirstPage(
            kind,
            activeCategoryId,
            activeSort,
            localCollection,
            categoriesDelegate,
            vodCategoriesKindDelegate,
            selectedCategoryDelegate,
            vodSortDelegate,
            vodPageCountDelegate,
            vodTotalDelegate,
            recentEntriesDelegate,
            favoriteEntriesDelegate,
            entriesDelegate,
            preview,
            readShelves(preview),
        )
        loadingDelegate.value = false
        // Set only after the first page is on screen, marking that a preview snapshot is being
        // shown.
        showingSnapshot.element = true
    }
}
