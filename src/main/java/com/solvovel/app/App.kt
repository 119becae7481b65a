package com.solvovel.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solvovel.app.data.AppStats
import com.solvovel.app.data.RemoteFlags
import com.solvovel.app.ui.AppRoot
import com.solvovel.app.ui.AppViewModel
import com.solvovel.app.ui.HeaderBell
import com.solvovel.app.ui.LaunchAdLoader
import com.solvovel.app.ui.StaffModeState
import com.solvovel.app.ui.theme.PddTheme

/** The whole app: the theme the user chose, the app state and its root screen. */
@Composable
fun App() {
    val vm: AppViewModel = viewModel()
    val ctx = LocalContext.current
    LaunchedEffect(Unit) {
        AppStats.init(ctx)
        RemoteFlags.init()
        PushService.ensureChannel(ctx)
        StaffModeState.init(ctx)
        HeaderBell.vm = vm
        LaunchAdLoader.prefetch(ctx, vm.api)
    }
    // The push topic follows the language.
    LaunchedEffect(vm.language) { PushService.subscribeTopics(vm.language) }
    val dark = when (vm.theme) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    PddTheme(dark) { AppRoot(vm) }
}
