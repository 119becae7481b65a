/*
 * Wraps a staff mode's screens in a Scaffold with a fixed top row and a bottom tab bar. The tab
 * index is held only inside ModeShell: a tab click writes it, and recomposition passes the new
 * value to the content lambda, which chooses what to draw. The mode is left only through the
 * top-row button, which hands the string "normal" to StaffModeState.set.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shell for a staff mode: a top bar with a button back to normal mode and the title,
// and a bottom navigation bar whose selected index is passed to the content.
@Composable
internal fun ModeShell(
    model: AppViewModel,
    title: String,
    items: List<Pair<String, ImageVector>>,
    content: @Composable (Int) -> Unit
) {
    val language = model.language
    // Read here because LocalContext.current can only be read during composition, not inside the
    // onClick lambda.
    val context = LocalContext.current
    // Starts at the first tab each time the shell enters composition; remember keeps it across
    // recompositions but not across configuration changes. If items later has fewer entries than
    // selected + 1, no tab is highlighted while content still receives the old index.
    var selected by remember { mutableStateOf(0) }
    // The inner padding Scaffold supplies is applied to the Box, so content is laid out between
    // the top row and the navigation bar rather than under them.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(start = 8.dp, top = 36.dp, end = 12.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = { StaffModeState.set(context, "normal") }) {
                    Text("← " + L(language, "Қалыпты режим", "Обычный режим", "Normal mode"))
                }
                // With Arrangement.Start, this weighted spacer takes all leftover width and pushes
                // the title to the right edge, opposite the button.
                Spacer(Modifier.weight(1f))
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        },
        bottomBar = {
            NavigationBar {
                // The position in items is the value handed to content, so content must read index
                // 0 as the first pair, 1 as the second, and so on.
                items.forEachIndexed { idx, (label, icon) ->
                    NavigationBarItem(
                        selected = selected == idx,
                        onClick = { selected = idx },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label, fontSize = 10.sp, maxLines = 1) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.onSurface,
                            selectedTextColor = MaterialTheme.colorScheme.onSurface,
                            indicatorColor = cardColor(),
                            unselectedIconColor = mutedColor(),
                            unselectedTextColor = mutedColor()
                        )
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(Modifier.padding(padding)) { content(selected) }
    }
}
