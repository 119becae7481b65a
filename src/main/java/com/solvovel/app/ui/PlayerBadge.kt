/*
 * Two composables draw compact player info. PlayerBadge puts a 32dp avatar beside a column
 * holding the name and the score. PickChip draws a rounded pill with an optional 20dp avatar and a
 * name. In both, the name stays on a single line so a long name cannot change the layout's height.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composables that draw a player's badge and a small pick chip.
@Composable
internal fun PlayerBadge(
    name: String, avatarUrl: String?, score: Int, scoreColor: Color,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The avatar is always drawn here, and avatarUrl is passed through even when it is null;
        // PickChip instead leaves the avatar out.
        Avatar(avatarUrl, size = 32.dp)
        Spacer(Modifier.width(8.dp))
        Column {
            // With maxLines = 1 and softWrap off, a long name is cut with an ellipsis instead of
            // wrapping onto a second line.
            Text(
                text = name,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
            // A score of 7 shows as "7 ✓", tinted with the caller's scoreColor.
            Text(
                text = "$score ✓",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = scoreColor
            )
        }
    }
}

@Composable
internal fun PickChip(avatarUrl: String?, name: String) {
    // Modifier order matters here: clip comes before background, so the fill takes the circle
    // shape. Padding comes after background, so the coloured area surrounds the content.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.8f))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // When avatarUrl is null the chip shows only the name, and spacedBy adds no gap for the
        // missing avatar.
        if (avatarUrl != null) {
            Avatar(avatarUrl, size = 20.dp)
        }
        Text(
            text = name,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}
