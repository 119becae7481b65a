/*
 * Sets up the root composable: it takes the shared AppViewModel, runs start-up calls once, keeps
 * the push topic in step with the language and draws AppRoot inside PddTheme. The view model is
 * the shared state here, since its language drives the topic effect and its theme drives the dark
 * flag.
 */
package com.solvovel.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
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
    // The result callback is empty, so whether the user grants or denies the permission, nothing
    // here reacts and start-up goes on.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // With Unit as the key, these calls run once per entry into composition, in the written order,
    // so HeaderBell.vm is set before LaunchAdLoader.prefetch and the permission prompt comes last.
    LaunchedEffect(Unit) {
        AppStats.init(ctx)
        RemoteFlags.init()
        PushService.ensureChannel(ctx)
        StaffModeState.init(ctx)
        HeaderBell.vm = vm
        LaunchAdLoader.prefetch(ctx, vm.api)
        // PushService's tray notifications need this permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // The push topic follows the language.
    LaunchedEffect(vm.language) { PushService.subscribeTopics(vm.language) }
    // Any value other than "light" or "dark" follows the system setting.
    val dark = when (vm.theme) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    PddTheme(dark) { AppRoot(vm) }
}
