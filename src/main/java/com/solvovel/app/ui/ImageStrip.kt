package com.solvovel.app.ui

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Stopgap until the feed area brings in its ImageStrip (ImageStripItemContent, zoom and save)
// and uriToDataUrl: the chats screens need both. Delete this file when those land.

/** Pictures in a row: one fills the width at 210 dp, more are 150x190 cards. */
@Composable
fun ImageStrip(urls: List<String>, modifier: Modifier = Modifier) {
    LazyRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(urls.size) {
            val m = if (urls.size == 1) Modifier.fillParentMaxWidth().height(210.dp) else Modifier.size(150.dp, 190.dp)
            AsyncImage(urls[it], null, m.clip(RoundedCornerShape(13.dp)).background(cardColor()), contentScale = ContentScale.Crop)
        }
    }
}

/** The file behind a content uri as "data:<type>;base64,…", the form the server takes uploads in. */
fun uriToDataUrl(context: Context, uri: Uri): String {
    val type = context.contentResolver.getType(uri) ?: "application/octet-stream"
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
    return "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}
