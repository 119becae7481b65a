/*
 * Placeholders for the screens that later work writes (the README lists them): each shows its own
 * name, so the shell and its routes can be walked before the screen exists. The work that writes a
 * screen removes its line here.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun Placeholder(name: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(name) }
}
