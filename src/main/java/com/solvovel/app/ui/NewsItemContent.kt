/*
 * Draws one news post in a lazy list: an author header with avatar and bold name, then any images,
 * media attachments and body text, then a small muted date. A divider follows each post to
 * separate it from the next.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.RoomMessage
import com.solvovel.app.data.displayDate

@Composable
internal fun LazyItemScope.NewsItem(
    items: List<RoomMessage>,
    index: Int,
) {
    // Throws if index falls outside items.
    val message = items[index]
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Avatar(message.author.avatarUrl, 28.dp)
            Text(message.author.displayName, fontWeight = FontWeight.Bold)
        }
        if (message.imageUrls.isNotEmpty()) ImageStrip(message.imageUrls)
        // Only media whose kind is exactly "video" gets a video bubble; any other kind is shown as
        // a named file bubble in the onSurface color.
        message.media.forEach { if (it.kind == "video") VideoBubble(it.url) else FileBubble(it.url, it.name, MaterialTheme.colorScheme.onSurface) }
        // Posts with an empty body show no text line, so image-only or media-only posts have no
        // blank gap.
        if (message.body.isNotEmpty()) Text(message.body)
        Text(displayDate(message.createdAt), color = mutedColor(), fontSize = 11.sp)
    }
    // The divider sits outside the Column, so it is drawn below the post's vertical padding rather
    // than inside it.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
}
