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
import com.solvovel.app.data.PlateInfo

@Composable
private fun Placeholder(name: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(name) }
}

/** Pieces of other areas' screens that the home, profile and settings screens show. */
@Composable fun ProfilePlateButton(vm: AppViewModel, plateId: Int, info: PlateInfo?, own: Boolean) = Placeholder("ProfilePlateButton")

