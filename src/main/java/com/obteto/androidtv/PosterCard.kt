package com.obteto.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/** The poster revisions of the catalogs (ObtetoApp's catalogArtworkVersions), read by PosterCard. */
internal val LocalArtworkRevisions = compositionLocalOf { ArtworkRevisions() }

/**
 * A movie or series poster with its watch status; the name stands in while the image loads.
 * preferPreview asks for the image at card size; showTitle adds the name below.
 */
@Composable
internal fun PosterCard(
    entry: Entry,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    preferPreview: Boolean = false,
    showTitle: Boolean = true,
) {
    val context = LocalContext.current
    val session = ObtetoApi.token
    val revision = LocalArtworkRevisions.current.forKind(entry.type)
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier
            .clip(shape)
            .background(if (focused) Color(0xFF19344A) else Panel)
            .border(if (focused) 2.dp else 1.dp, if (focused) FocusGreen else Line, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(5.dp),
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(Color(0xFF0B1628)),
            contentAlignment = Alignment.Center,
        ) {
            TvText(entry.name, Modifier.padding(6.dp), color = Muted, fontSize = 12, maxLines = 3)
            if (entry.poster.isNotBlank()) {
                val request = remember(entry, session, revision, preferPreview) {
                    ImageRequest.Builder(context)
                        .data(portalUrl(entry.poster))
                        .apply {
                            ArtworkCache.key("https://media-portal.example", session, entry.type, entry.id, entry.poster, revision)
                                ?.let { memoryCacheKey(it); diskCacheKey(it) }
                            if (preferPreview) size(240, 360)
                        }
                        .build()
                }
                AsyncImage(request, entry.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            WatchStatusBadge(
                LocalWatchLibrary.current.state(entry.type, entry.id, entry.parentId),
                Modifier.align(Alignment.TopStart).padding(4.dp),
                compact = true,
            )
        }
        if (showTitle) {
            TvText(entry.name, Modifier.padding(top = 4.dp), fontSize = 12, fontWeight = FontWeight.SemiBold, maxLines = 2)
        }
    }
}
