package com.solvovel.app.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// Brand colours. Plain vals, not composables, so non-composable code (notificationIconColor) can
// read them too.
val pddBlue = Color(0xFF015CC8)
val pddRed = Color(0xFFDC2626)
val pddGreen = Color(0xFF16A34A)

// Light: the background matches the window colour (#F4F6FB, res/values/colors.xml) so there is no
// flash after the splash. Cards are a step darker than the background, sheets and dialogs white.
private val LightColors = lightColorScheme(
    primary = pddBlue, onPrimary = Color.White,
    primaryContainer = Color(0xFFD8E6FB), onPrimaryContainer = Color(0xFF002A5C),
    inversePrimary = Color(0xFFA9C8FF),
    secondary = Color(0xFF475569), onSecondary = Color.White,
    secondaryContainer = Color(0xFFE2E8F0), onSecondaryContainer = Color(0xFF1E293B),
    tertiary = pddGreen, onTertiary = Color.White,
    tertiaryContainer = Color(0xFFDCFCE7), onTertiaryContainer = Color(0xFF14532D),
    background = Color(0xFFF4F6FB), onBackground = Color(0xFF111827),
    surface = Color.White, onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFE8ECF3), onSurfaceVariant = Color(0xFF5B6474),
    surfaceTint = pddBlue,
    inverseSurface = Color(0xFF1F2937), inverseOnSurface = Color(0xFFF3F4F6),
    error = pddRed, onError = Color.White,
    errorContainer = Color(0xFFFEE2E2), onErrorContainer = Color(0xFF7F1D1D),
    outline = Color(0xFFA7B0BE), outlineVariant = Color(0xFFDCE1E9),
    scrim = Color.Black,
    // Neutral containers replace Material's default lilac tones (dialogs, menus, sheets).
    surfaceBright = Color.White, surfaceDim = Color(0xFFDDE2EA),
    surfaceContainerLowest = Color.White, surfaceContainerLow = Color(0xFFF8F9FC),
    surfaceContainer = Color(0xFFF1F3F8), surfaceContainerHigh = Color(0xFFEBEEF4),
    surfaceContainerHighest = Color(0xFFE5E9F0),
)

// Dark: the brand blue stays the primary (white on it reads well); error is lightened so red text
// stays readable on the dark surfaces.
private val DarkColors = darkColorScheme(
    primary = pddBlue, onPrimary = Color.White,
    primaryContainer = Color(0xFF0A3A78), onPrimaryContainer = Color(0xFFD8E6FB),
    inversePrimary = Color(0xFF004A9F),
    secondary = Color(0xFF94A3B8), onSecondary = Color(0xFF0F172A),
    secondaryContainer = Color(0xFF334155), onSecondaryContainer = Color(0xFFE2E8F0),
    tertiary = Color(0xFF4ADE80), onTertiary = Color(0xFF052E16),
    tertiaryContainer = Color(0xFF14532D), onTertiaryContainer = Color(0xFFDCFCE7),
    background = Color(0xFF0E1116), onBackground = Color(0xFFE7EAF0),
    surface = Color(0xFF161A21), onSurface = Color(0xFFE7EAF0),
    surfaceVariant = Color(0xFF232833), onSurfaceVariant = Color(0xFFA0A9B8),
    surfaceTint = pddBlue,
    inverseSurface = Color(0xFFE7EAF0), inverseOnSurface = Color(0xFF1A1D23),
    error = Color(0xFFF87171), onError = Color(0xFF450A0A),
    errorContainer = Color(0xFF7F1D1D), onErrorContainer = Color(0xFFFEE2E2),
    outline = Color(0xFF5A6272), outlineVariant = Color(0xFF2F3541),
    scrim = Color.Black,
    surfaceBright = Color(0xFF2A2F39), surfaceDim = Color(0xFF0E1116),
    surfaceContainerLowest = Color(0xFF0A0C10), surfaceContainerLow = Color(0xFF13161C),
    surfaceContainer = Color(0xFF181C23), surfaceContainerHigh = Color(0xFF20242C),
    surfaceContainerHighest = Color(0xFF2A2F38),
)

/**
 * App theme. dark comes from the user's setting (system/light/dark), so the system bar icons are
 * set here too: enableEdgeToEdge follows the system mode, not the app's.
 */
@Composable
fun PddTheme(dark: Boolean, content: @Composable () -> Unit) {
    val view = LocalView.current
    if (!view.isInEditMode) SideEffect {
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).run {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
