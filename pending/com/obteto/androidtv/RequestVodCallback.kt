package com.obteto.androidtv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope

/**
 * Bundles every state holder the VOD request needs so it can be passed as a no-argument callback.
 * Arguments are forwarded by position, and many share a type (Boolean, String, Long states), so a
 * reordering here or in obtetoAppRequestVodLambda still compiles but wires the wrong state.
 */
private class RequestVodCallback(
    private val id: String,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val page: MutableIntState,
    private val items: MutableState<List<MediaItem>>,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val total: MutableState<Int>,
    private val selected: MutableState<String>,
    private val query: MutableState<String>,
    private val categories: MutableState<List<Shelf>>,
    private val pageSize: MutableIntState,
    private val offset: MutableIntState,
    private val totalCount: MutableIntState,
    private val lastRequest: MutableState<String>,
    private val requestId: MutableIntState,
    private val extra16: MutableState<String>,
    private val extra17: MutableState<FocusRequester>,
    private val extra18: MutableState<Boolean>,
    private val extra19: MutableState<Boolean>,
    private val extra20: MutableState<List<com.obteto.androidtv.ChannelProgram>>,
    private val extra21: MutableState<String>,
    private val extra22: MutableState<Boolean>,
    private val extra23: MutableState<Boolean>,
    private val extra24: MutableState<Boolean>,
    private val extra25: MutableState<Offset?>,
    private val extra26: MutableState<Long>,
    private val extra27: MutableState<Boolean>,
    private val extra28: MutableState<Long>
) : Function0<Any> {
    override fun invoke(): Any {
        // The state holders themselves are passed, not their values, so each call sees the values
        // current at call time.
        return obtetoAppRequestVodLambda(id, scope, loading, page, items, hasMore, error, total, selected, query, categories, pageSize, offset, totalCount, lastRequest, requestId, extra16, extra17, extra18, extra19, extra20, extra21, extra22, extra23, extra24, extra25, extra26, extra27, extra28)
    }
}
