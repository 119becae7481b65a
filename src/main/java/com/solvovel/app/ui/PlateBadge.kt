/*
 * Renders a Kazakh-style licence plate as a single Compose row of fixed height: a flag column, the
 * digits and letters, and the region code, separated by thin black bars. Every size derives from
 * the scale factor, so the whole badge grows or shrinks together, while the separator widths stay
 * fixed.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.PlateInfo

internal const val PLATE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ"

/**
 * Base text style; every use copies it with fontSize 24.sp times scale, so the 24.sp here is
 * always replaced.
 */
internal val PlateStyle = TextStyle(
    color = Color.Black,
    fontSize = 24.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = FontFamily.Monospace,
    textAlign = TextAlign.Center,
)

// Draws a licence plate badge: flag with "KZ", then digits and letters, then the region code.
@Composable
fun PlateBadge(
    plate: PlateInfo,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    border: Boolean = true,
) {
    // Shared by the corner clip, the border shape and the flag column's side padding; at scale 1.5
    // it is 10.5dp.
    val radius = 7.dp * scale
    // Clipping before the background keeps the white fill inside the rounded corners. With border
    // false the stroke is drawn in transparent colour rather than removed.
    Row(
        modifier = modifier
            .height(46.dp * scale)
            .clip(RoundedCornerShape(radius))
            .background(Color.White)
            .border(2.5f.dp * scale, if (border) Color.Black else Color.Transparent, RoundedCornerShape(radius)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = radius),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The flag's corner radius stays 4.dp at any scale.
            KazakhFlag(Modifier.size(34.dp * scale, 17.dp * scale).clip(RoundedCornerShape(4.dp)))
            Text("KZ", color = Color.Black, fontSize = 11.sp * scale, fontWeight = FontWeight.Bold)
        }
        // The 2.dp width is applied before fillMaxSize, so the bar stays 2.dp wide and stretches
        // to the row's height.
        Box(modifier = Modifier.width(2.dp).fillMaxSize().background(Color.Black))
        Text(
            "${plate.digits} ${plate.letters}",
            modifier = Modifier.padding(horizontal = 9.dp * scale),
            style = PlateStyle.copy(fontSize = 24.sp * scale),
        )
        Box(modifier = Modifier.width(2.dp).fillMaxSize().background(Color.Black))
        // The fixed width keeps the region cell the same size for any region text, which
        // PlateStyle centres.
        Text(
            plate.region,
            modifier = Modifier.width(38.dp * scale),
            style = PlateStyle.copy(fontSize = 24.sp * scale),
        )
    }
}
