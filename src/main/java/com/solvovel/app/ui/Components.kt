/*
 * Shared UI pieces used across screens: theme-aware colours, the screen top bar, loading and empty
 * states, avatars, buttons, cards, pull-to-refresh and the settings-style list helpers. Colours
 * come from MaterialTheme.colorScheme, so everything follows PddTheme's light and dark schemes.
 */
package com.solvovel.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.solvovel.app.data.SocialUser
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddGreen
import kotlinx.coroutines.launch

// ── Colours ──────────────────────────────────────────────────────────────

/** Secondary text and icons. */
@Composable @ReadOnlyComposable
fun mutedColor(): Color = MaterialTheme.colorScheme.onSurfaceVariant

/** Fill of cards, chips and input pills; one step off the background in both modes. */
@Composable @ReadOnlyComposable
fun cardColor(): Color = MaterialTheme.colorScheme.surfaceVariant

/** Primary text on any surface. */
@Composable @ReadOnlyComposable
fun textColor(): Color = MaterialTheme.colorScheme.onSurface

// ── Top bars ─────────────────────────────────────────────────────────────

/**
 * Top bar of a pushed screen. A null onBack hides the back arrow; showMenu adds the side-menu
 * button after the actions. actions is last so callers can pass it as a trailing lambda.
 */
@Composable
fun ScreenTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    showMenu: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = { if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        actions = { actions(); if (showMenu) SideMenuButton() },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/** Small round header button on the card colour (the side-menu button's circle). */
@Composable
fun HeaderCircle(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.size(32.dp).clip(CircleShape).background(cardColor()).clickable(onClick = onClick), contentAlignment = Alignment.Center, content = content)
}

/** Header row of the settings-style screens (first item of a LazyScreen). */
@Composable
fun SettingsSubHeader(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// ── Loading / empty states ───────────────────────────────────────────────

/** Spinner centred in all the space it gets. */
@Composable
fun CenterLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** Placeholder block with a moving highlight, used while images and cards load. */
@Composable
fun Shimmer(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(12.dp)) {
    val base = cardColor()
    val shine = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f).compositeOver(base)
    // The sweep is read in the draw phase only, so each frame redraws without recomposing.
    val sweep by rememberInfiniteTransition(label = "shimmer")
        .animateFloat(-1f, 2f, infiniteRepeatable(tween(1_200, easing = LinearEasing)), label = "sweep")
    Box(modifier.clip(shape).drawBehind {
        val x = size.width * sweep
        drawRect(Brush.linearGradient(listOf(base, shine, base), start = Offset(x - size.width / 2f, 0f), end = Offset(x, size.height)))
    })
}

/** count shimmering card placeholders stacked in a column. */
@Composable
fun LoadingCards(count: Int) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(count) { Shimmer(Modifier.fillMaxWidth().height(96.dp), RoundedCornerShape(16.dp)) }
    }
}

/** Centred icon and text for an empty list. */
@Composable
fun EmptyState(icon: ImageVector, text: String) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = mutedColor())
        Text(text, color = mutedColor(), textAlign = TextAlign.Center)
    }
}

/**
 * One muted "nothing here" line for an empty list. Without a text it shows a fixed one in the
 * app language, read from the activity's AppViewModel (the same instance App() uses).
 */
@Composable
fun EmptyText(text: String? = null) {
    val shown = text ?: L(viewModel<AppViewModel>().language, "Әзірге ештеңе жоқ", "Пока ничего нет", "Nothing here yet")
    Text(shown, Modifier.fillMaxWidth().padding(vertical = 24.dp), color = mutedColor(), textAlign = TextAlign.Center)
}

// ── Lists and refresh ────────────────────────────────────────────────────

/** Pull-to-refresh around content; the spinner shows while the suspend onRefresh runs. */
@Composable
fun Refreshable(onRefresh: suspend () -> Unit, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            // try/finally so a failing or cancelled refresh never leaves the spinner stuck.
            scope.launch { refreshing = true; try { onRefresh() } finally { refreshing = false } }
        },
        modifier = Modifier.fillMaxSize(),
    ) { content() }
}

/** Full-screen LazyColumn below the status bar; a non-null reload adds pull-to-refresh. */
@Composable
fun LazyScreen(
    reload: (suspend () -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: LazyListScope.() -> Unit,
) {
    val list = @Composable { LazyColumn(Modifier.fillMaxSize(), contentPadding = contentPadding, content = content) }
    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        if (reload != null) Refreshable(reload, list) else list()
    }
}

// ── Avatars and images ───────────────────────────────────────────────────

/** Round avatar. The Person icon sits underneath, so it also shows while loading or on failure. */
@Composable
fun Avatar(avatarUrl: String?, size: Dp = 40.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(cardColor()), contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.Person, null, Modifier.size(size * 0.6f), tint = mutedColor())
        if (!avatarUrl.isNullOrBlank()) {
            AsyncImage(model = avatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** Avatar with a green dot at the bottom end when the user is online. */
@Composable
fun PresenceAvatar(avatarUrl: String?, online: Boolean, size: Dp = 48.dp) {
    Box(Modifier.size(size)) {
        Avatar(avatarUrl, size)
        // The background-coloured ring keeps the dot visible on top of the photo.
        if (online) Box(
            Modifier.align(Alignment.BottomEnd).size(size * 0.28f).clip(CircleShape)
                .background(MaterialTheme.colorScheme.background).padding(size * 0.04f)
                .clip(CircleShape).background(pddGreen)
        )
    }
}

/** Remote picture filling its parent, with fallbackIcon shown when there is no image yet. */
@Composable
fun RemoteImage(url: String?, fallbackIcon: ImageVector, tint: Color, modifier: Modifier = Modifier.fillMaxSize()) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Icon(fallbackIcon, null, tint = tint)
        if (!url.isNullOrBlank()) {
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** Blue verified tick shown after a name. */
@Composable
fun VerifiedBadge(size: Dp = 18.dp) {
    Icon(Icons.Filled.Verified, null, Modifier.size(size), tint = pddBlue)
}

/** One tappable user line: avatar with presence, name (+ badge) and @username. */
@Composable
fun UserRow(user: SocialUser, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PresenceAvatar(user.avatarUrl, user.online, 44.dp)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(user.displayName, Modifier.weight(1f, fill = false), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (user.showsBadge) VerifiedBadge(16.dp)
            }
            Text("@${user.username}", color = mutedColor(), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ── Buttons ──────────────────────────────────────────────────────────────

/** Full-width filled button in the primary colour, with an optional leading icon. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, icon: ImageVector? = null, enabled: Boolean = true) {
    Button(onClick, Modifier.fillMaxWidth().height(50.dp), enabled = enabled, shape = RoundedCornerShape(14.dp)) {
        ButtonLabel(text, icon)
    }
}

/** Full-width filled button with custom colours; while busy it shows a spinner and ignores taps. */
@Composable
fun PrimaryButton(
    text: String,
    busy: Boolean,
    background: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary,
    onClick: () -> Unit,
) {
    Button(
        onClick, Modifier.fillMaxWidth().height(50.dp), enabled = !busy, shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = background, contentColor = contentColor,
            disabledContainerColor = background.copy(alpha = 0.55f), disabledContentColor = contentColor,
        ),
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(20.dp), color = contentColor, strokeWidth = 2.dp)
            Spacer(Modifier.size(10.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** Full-width outlined button, the quieter companion of PrimaryButton. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, icon: ImageVector? = null, enabled: Boolean = true) {
    OutlinedButton(onClick, Modifier.fillMaxWidth().height(50.dp), enabled = enabled, shape = RoundedCornerShape(14.dp)) {
        ButtonLabel(text, icon)
    }
}

@Composable
private fun ButtonLabel(text: String, icon: ImageVector?) {
    if (icon != null) {
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.size(8.dp))
    }
    Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// ── Cards ────────────────────────────────────────────────────────────────

/** Rounded card-coloured block whose children stack with an 8 dp gap. */
@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(cardColor()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** Translucent surface with a hairline border, the same look as the side-menu panel. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier.clip(shape).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f))
            .border(0.5.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f), shape)
    ) { content() }
}

/** Tappable card row of a list. */
@Composable
fun ListRowCard(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(14.dp))
            .background(cardColor()).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

// ── Settings inputs ──────────────────────────────────────────────────────

/**
 * Outlined field of the settings screens. placeholder shows when the field is empty (blank for
 * none); icon names a material icon as written in code, e.g. "Icons.Filled.AlternateEmail", and an
 * unknown name shows no icon. lines > 1 makes a multi-line field.
 */
@Composable
fun SettingsTextField(placeholder: String, value: String, onChange: (String) -> Unit, label: String, icon: String, lines: Int = 1) {
    val vector = when (icon.substringAfterLast('.')) {
        "PersonOutline" -> Icons.Outlined.PersonOutline
        "Person" -> Icons.Filled.Person
        "AlternateEmail" -> Icons.Filled.AlternateEmail
        "Description" -> Icons.Filled.Description
        else -> null
    }
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().padding(vertical = 6.dp),
        label = { Text(label) },
        placeholder = placeholder.takeIf { it.isNotBlank() }?.let { { Text(it) } },
        leadingIcon = vector?.let { { Icon(it, null, tint = mutedColor()) } },
        singleLine = lines <= 1, minLines = lines.coerceAtLeast(1),
        shape = RoundedCornerShape(14.dp),
    )
}
