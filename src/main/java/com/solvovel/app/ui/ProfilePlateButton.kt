/*
 * Draws the profile-header control that opens the plates screen: a scaled plate badge when plate
 * info exists, otherwise a rounded pill with a small outlined plate glyph and a localized label.
 * ProfilePlateButton takes language and navigation from the view model, and PlateGlyph draws the
 * pill's icon in the theme's onSurface colour.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.PlateInfo

/** Маленькая иконка номерного знака: рамка заданного цвета с текстом «KZ 123». */
@Composable
fun PlateGlyph(color: Color, modifier: Modifier = Modifier) {
    // The frame is a fixed 42 by 24 dp with a 2 dp rounded border, and the caller's modifier is
    // applied before this size.
    Box(
        modifier = modifier
            .size(width = 42.dp, height = 24.dp)
            .border(2.dp, color, RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.Center
    ) {
        // maxLines = 1 keeps the small monospace sample text on a single line inside the 24 dp
        // frame.
        Text(text = "KZ 123", color = color,
            fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace,
            maxLines = 1)
    }
}

/** Кнопка в шапке профиля: бейдж номера или пилюля «Номера»; открывает экран номеров. */
@Composable
fun ProfilePlateButton(vm: AppViewModel, plateId: Int, info: PlateInfo?, own: Boolean) {
    // The current language is passed to L together with three label variants.
    val lang = vm.language
    // Tapping pushes Route.Plates with null on the user's own profile and with plateId otherwise;
    // clickable comes before padding, so the vertical padding is also tappable.
    Row(
        modifier = Modifier
            .clickable { vm.push(Route.Plates(if (own) null else plateId)) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
    ) {
        if (info != null) {
            PlateBadge(info, scale = 0.8f)
        } else {
            // нет бейджа — контейнер пилюлей с иконкой номера + «Номера»
            Row(
                modifier = Modifier.clip(CircleShape).background(cardColor())
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                PlateGlyph(MaterialTheme.colorScheme.onSurface)
                // The wording depends on own: "My plates" on the user's own profile, "Plates" on
                // someone else's.
                Text(
                    if (own) L(lang, "Менің нөмірлерім", "Мои номера", "My plates")
                    else L(lang, "Нөмірлері", "Номера", "Plates"),
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
