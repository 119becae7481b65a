/*
 * Builds the app's root Compose UI and decides what covers the screen: a splash, the sign-in
 * screen, a staff-mode screen, or the tabbed main shell with its stack of routes. AppRoot holds
 * screen-wide state: live connectivity, the splash hold, the launch ad and the required-update
 * message. It also runs background loops for call polling, version checks and error snackbars.
 * MainShell maps the view model's tab index and the last route on its stack to a screen.
 * RouteContent turns that route into its screen, and AnimatedSplash plays the staged logo intro
 * shown during the splash hold.
 */
package com.solvovel.app.ui

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.solvovel.app.R
import com.solvovel.app.data.RemoteFlags
import kotlin.math.hypot
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reports whether a default network is present. It starts optimistic and is then corrected by a
 * one-time read of activeNetwork plus a callback that writes into the same state, so the returned
 * Boolean recomposes callers whenever connectivity changes.
 */
@Composable
private fun rememberIsOnline(): Boolean {
    val context = LocalContext.current
    // Starts as true so the offline pill does not flash before the first real check runs.
    val isOnline = remember { mutableStateOf(true) }
    DisposableEffect(Unit) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connected = manager.activeNetwork != null
        isOnline.value = connected
        val callback = OnlineCallback(isOnline, manager)
        // Registration is wrapped in runCatching, so a failure leaves the state at the initial
        // activeNetwork reading instead of crashing composition.
        runCatching { manager.registerDefaultNetworkCallback(callback) }
        // The DisposableEffect block must end with a DisposableEffectResult, and this object is
        // the one whose disposal runs when rememberIsOnline leaves composition.
        OnlineDisposable(this, manager, callback)
    }
    return isOnline.value
}

/**
 * Top-level screen switcher and overlay host. Everything after the main content in the Box is
 * drawn later and so sits above it.
 */
@Composable
fun AppRoot(vm: AppViewModel) {
    val snackbar = remember { SnackbarHostState() }
    val online = rememberIsOnline()
    val scope = rememberCoroutineScope()
    // With splashAnimation on, the splash is held for 2.9 s even if bootstrapping finishes sooner;
    // without it the hold clears at once and only isBootstrapping governs the splash.
    var splashHold by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        if (vm.splashAnimation) delay(2900L)
        splashHold = false
    }
    LaunchedEffect(vm) {
        // Installs a global handler so post links opened from elsewhere run through this view
        // model inside the composition's coroutine scope.
        PostLinks.open = { postId -> scope.launch { vm.openPostLink(postId) } }
    }
    val ctx = LocalContext.current
    var launchAd by remember { mutableStateOf<LaunchAd?>(null) }
    // Keyed on the combined condition, so the effect reruns when the splash ends or sign-in
    // completes; the flag check happens only at that moment.
    LaunchedEffect(!splashHold && vm.dashboard != null) {
        if (!splashHold && vm.dashboard != null && RemoteFlags.on("launch_ad_enabled")) launchAd = LaunchAdLoader.take(ctx, vm.api)
    }
    val requiredUpdateState = remember { mutableStateOf<String?>(null) }
    val requiredUpdate by requiredUpdateState
    // A local wrapper binding vm, ctx and the state, so the startup effect and the resume handler
    // make the same call.
    suspend fun checkVersion() = checkVersionInBackground(vm, ctx, requiredUpdateState)

    LaunchedEffect(Unit) {
        checkVersion()
    }
    // Poll for incoming calls while signed in.
    LaunchedEffect(vm.dashboard != null) {
        // The loop re-reads vm.dashboard on each pass, so polling stops after sign-out even before
        // the changed key cancels this effect.
        while (vm.dashboard != null) {
            vm.calls.pollIncoming()
            delay(2_000)
        }
    }
    // Repeats the version check every time the app returns to the foreground, so a minimum build
    // raised on the server while the app was in the background still takes effect.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        scope.launch {
            checkVersion()
        }
    }
    // showSnackbar suspends until the message is dismissed, and only then is the error cleared. A
    // new error arriving earlier restarts this effect and replaces the message being shown.
    LaunchedEffect(vm.error) {
        vm.error?.let {
            snackbar.showSnackbar(it)
            vm.clearError()
        }
    }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The non-animated splash shows the logo and a spinner. Once past the splash, a null
        // dashboard means signed out, and the staff mode string picks support or admin screens,
        // falling back to the normal shell with its side menu.
        if (vm.isBootstrapping || (vm.splashAnimation && splashHold)) {
            if (vm.splashAnimation) {
                AnimatedSplash()
            } else {
                Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically)) {
                    Image(
                        painterResource(R.drawable.header_logo),
                        null,
                        modifier = Modifier.size(150.dp)
                    )
                    CircularProgressIndicator()
                }
            }
        } else if (vm.dashboard == null) AuthScreen(vm) else when (StaffModeState.mode) {
            "support" -> SupportModeScreen(vm)
            "admin" -> AdminModeScreen(vm)
            else -> { MainShell(vm); SideMenuOverlay(vm) }
        }
        // The launch ad covers the app once per process, after the splash, when signed in.
        launchAd?.let { LaunchAdScreen(it, vm.language) { launchAd = null } }
        // Aligned to the top center below the status bar, so it floats over whatever screen is
        // showing.
        if (!online) OfflinePill(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 8.dp)) {
            Icon(Icons.Default.WifiOff, null, modifier = Modifier.size(16.dp)); Text(tr("offline", vm.language), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface)
        }
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
        if (vm.dashboard != null) CallOverlay(vm)
        if (vm.dashboard != null) DuelInviteBanner(vm)
        requiredUpdate?.let { minimum ->
            BackHandler(true) {}
            // The dialog cannot be dismissed by back, an outside tap or onDismissRequest, and the
            // empty BackHandler above also swallows back presses. The only way out is OK, which
            // closes every activity in the task.
            AlertDialog(
                onDismissRequest = {},
                title = { Text(L(vm.language, "Жаңарту қажет", "Требуется обновление", "Update required")) },
                text = { Text(L(vm.language, "Қолданбаның жаңа нұсқасын орнатыңыз: $minimum. Ескі нұсқа енді қолдау таппайды.", "Установите новую версию приложения: $minimum. Старая версия больше не поддерживается.", "Please install the new version of the app: $minimum. This version is no longer supported.")) },
                confirmButton = { TextButton(onClick = { (ctx as? Activity)?.finishAffinity() }) { Text(L(vm.language, "Жақсы", "Хорошо", "OK")) } },
                properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
            )
        }
    }
}

// Asks the server for the minimum supported build and blocks older installs.
internal suspend fun checkVersion(vm: AppViewModel, ctx: Context, requiredUpdate: MutableState<String?>) {
    // Any network or parsing failure, or a missing android section, returns early and leaves the
    // current required-update state untouched.
    val info = runCatching { vm.api.call("app_version") }.getOrNull() ?: return
    val android = info.optJSONObject("android") ?: return
    // A min_build of 0 or absent means no minimum is enforced.
    val minBuild = android.optInt("min_build", 0)
    // If the installed version cannot be read it counts as 0, so any positive minimum then demands
    // an update.
    val installed = runCatching { PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0)) }.getOrDefault(0L)
    // With min_build 42: installed 40 shows the latest version string; installed 42 writes null
    // and clears an earlier dialog.
    requiredUpdate.value = if (minBuild > 0 && installed < minBuild) android.optString("latest") else null
}

/**
 * Rounded pill container that lays its content out in a row with 8 dp gaps.
 */
@Composable
private fun OfflinePill(modifier: Modifier, content: @Composable () -> Unit) {
    Row(modifier.clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        content()
    }
}

/**
 * Tabbed shell. A non-empty route stack takes over the content area; otherwise the selected tab
 * index picks the screen.
 */
@Composable
private fun MainShell(vm: AppViewModel) {
    val language = vm.language
    // The last pushed route is the visible one; null means a tab screen is showing.
    val top = vm.stack.lastOrNull()
    // Refreshes badges every 5 s for as long as the shell stays in composition.
    LaunchedEffect(Unit) { while (true) { vm.refreshBadges(); delay(5_000) } }
    // Back first pops a route, then returns to the home tab. On the home tab with an empty stack
    // the handler is disabled, so the system handles back.
    BackHandler(top != null || vm.tab != 0) { if (top != null) vm.pop() else vm.selectTab(0) }
    // If angime is hidden while its tab is selected, the user is moved to home so the tab index
    // never points at a missing tab.
    LaunchedEffect(vm.hideAngime) { if (vm.hideAngime && vm.tab == 2) vm.selectTab(0) }
    // Each TabSpec carries a fixed index rather than its list position, so hiding angime leaves
    // indices 0, 1, 3 and 4 still matching the when below. Labels are lambdas of the language, so
    // they follow language changes without rebuilding the list.
    val tabs = remember(vm.hideAngime) { buildList {
        add(TabSpec(0, Icons.Default.Home) { tr("home", it) })
        add(TabSpec(1, Icons.Default.BarChart) { "Прогресс" })
        if (!vm.hideAngime) add(TabSpec(2, Icons.Default.Forum) { "angime" })
        add(TabSpec(3, Icons.Default.ChatBubble) { tr("chats", it) })
        add(TabSpec(4, Icons.Default.Person) { L(it, "Профиль", "Профиль", "Profile") })
    } }
    Scaffold(
        bottomBar = {
            if (top == null || !top.hidesTabBar) {
                // A tab shows as selected only when no route is on top, so the bar highlights
                // nothing while a pushed screen is visible.
                NavigationBar(containerColor = MaterialTheme.colorScheme.background) {
                    tabs.forEach { tab ->
                        val selected = vm.tab == tab.index && top == null
                        // The chat tab's badge caps its text: 120 unread shows as "99+", 99 shows
                        // as "99".
                        NavigationBarItem(
                            selected = selected,
                            onClick = { vm.selectTab(tab.index) },
                            icon = { if (tab.index == 3 && vm.chatBadge > 0) BadgedBox(badge = { Badge { Text(if (vm.chatBadge > 99) "99+" else vm.chatBadge.toString()) } }) { Icon(tab.icon, null) } else Icon(tab.icon, null) },
                            label = { Text(tab.label(language)) },
                            colors = NavigationBarItemDefaults.colors(selectedIconColor = MaterialTheme.colorScheme.onPrimary, selectedTextColor = MaterialTheme.colorScheme.onSurface, indicatorColor = MaterialTheme.colorScheme.primary)
                        )
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        val bottom = if (top != null && top.hidesTabBar) 0.dp else padding.calculateBottomPadding()
        // When the top route hides the tab bar the bottom padding is 0. Consuming the same padding
        // as insets keeps inner screens from adding it a second time.
        Box(Modifier.padding(bottom = bottom).consumeWindowInsets(PaddingValues(bottom = bottom)).fillMaxSize()) {
            if (top != null) RouteContent(vm, top) else when (vm.tab) {
                0 -> HomeScreen(vm)
                1 -> ProgressScreen(vm)
                2 -> FeedScreen(vm)
                3 -> ChatsScreen(vm)
                else -> ProfileScreen(vm)
            }
        }
    }
}

/**
 * Maps each route to its screen. Several quiz routes share QuizScreen with different QuizSource
 * values, and both Paywall and Plans open PaywallScreen.
 */
@Composable
private fun RouteContent(vm: AppViewModel, route: Route) {
    when (route) {
        is Route.Test -> QuizScreen(vm, QuizSource.Test(route.real, route.restart))
        Route.Paywall -> PaywallScreen(vm)
        Route.DuelHome -> DuelHomeScreen(vm)
        Route.BotDuel -> BotDuelScreen(vm)
        is Route.DuelPlay -> DuelPlayScreen(vm, route.state)
        Route.Mistakes -> QuizScreen(vm, QuizSource.Mistakes)
        is Route.CategoryQuiz -> QuizScreen(vm, QuizSource.Category(route.slug, route.count))
        is Route.HistoryReview -> QuizScreen(vm, QuizSource.Review(route.id))
        Route.Categories -> CategoriesScreen(vm)
        Route.History -> HistoryScreen(vm)
        Route.Leaderboard -> LeaderboardScreen(vm)
        Route.Notifications -> NotificationsScreen(vm)
        Route.Search -> SearchScreen(vm)
        Route.Saved -> SavedScreen(vm)
        Route.Composer -> ComposerScreen(vm)
        is Route.Comments -> CommentsScreen(vm, route.post)
        is Route.Conversation -> ConversationScreen(vm, route.user, route.friendPrompt)
        is Route.Room -> RoomScreen(vm, route.room, route.discovered)
        Route.News -> NewsScreen(vm)
        is Route.AiChat -> AiChatScreen(vm, route.questionId)
        is Route.UserProfile -> PublicProfileScreen(vm, route.userId)
        Route.EditProfile -> EditProfileScreen(vm)
        Route.Settings -> SettingsScreen(vm)
        Route.NotificationSettings -> NotificationSettingsScreen(vm)
        Route.Devices -> DevicesScreen(vm)
        Route.Blocked -> BlockedScreen(vm)
        Route.MyReports -> MyReportsScreen(vm)
        is Route.Web -> WebScreen(vm, route.url, route.title)
        Route.Admin -> AdminPanelScreen(vm)
        Route.AdminUsers -> AdminUsersScreen(vm)
        Route.AdminPoints -> AdminPointsScreen(vm)
        Route.AdminVerify -> AdminVerifyScreen(vm)
        Route.AdminGrant -> AdminGrantScreen(vm)
        Route.AdminList -> AdminListScreen(vm)
        Route.MyQr -> MyQrScreen(vm)
        is Route.QrFriend -> QrFriendScreen(vm, route.userId)
        is Route.QrLogin -> QrLoginScreen(vm, route.token)
        is Route.Plates -> PlatesScreen(vm, route.userId)
        Route.PlateGame -> PlateGameScreen(vm)
        Route.Listings -> ListingsScreen(vm)
        is Route.ListingDetail -> ListingDetailScreen(vm, route.id)
        Route.MyListings -> MyListingsScreen(vm)
        is Route.ListingEditor -> ListingEditorScreen(vm, route.listing)
        Route.School -> SchoolScreen(vm)
        Route.Support -> SupportChatScreen(vm)
        Route.Plans -> PaywallScreen(vm)
    }
}

/**
 * Intro shown during the splash hold. Drifting diagonal light bands sit behind a logo and a "PDD
 * online" wordmark that appear one after another.
 */
@Composable
private fun AnimatedSplash() {
    val logoScale = remember { Animatable(0f) }
    val pddScale = remember { Animatable(0f) }
    val onlineProgress = remember { Animatable(0f) }
    // Staged start: the logo springs in at once, PDD after 550 ms, and "online" slides out from
    // 1.2 s for 600 ms, ending at about 1.8 s, inside the 2.9 s hold.
    LaunchedEffect(Unit) { logoScale.animateTo(1f, spring(dampingRatio = 0.65f, stiffness = 180f)) }
    LaunchedEffect(Unit) { delay(550L); pddScale.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 200f)) }
    LaunchedEffect(Unit) { delay(1_200L); onlineProgress.animateTo(1f, tween(600, easing = FastOutSlowInEasing)) }
    // Picks a stronger or softer band colour depending on whether the theme background is dark.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // phase sweeps from -1 to 1 over 14 s, then back, so the bands sway without a visible jump.
    val phase by rememberInfiniteTransition(label = "streaks")
        .animateFloat(-1f, 1f, infiniteRepeatable(tween(14_000, easing = LinearEasing), RepeatMode.Reverse), label = "drift")
    val density = LocalDensity.current
    var onlineWidth by remember { mutableStateOf(0) }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val ribbon = if (dark) Color(0x331F61FF) else Color(0x2B4080FF)
            // Each triple holds a horizontal position as a fraction of width, a band width as a
            // fraction of the screen diagonal, and a phase offset that keeps the bands out of
            // step.
            listOf(Triple(0.2f, 0.07f, 0f), Triple(0.5f, 0.05f, .6f), Triple(0.8f, .08f, 1.3f), Triple(0.1f, .045f, 2.1f)).forEach { (baseX, width, offset) ->
                val bandWidth = width * hypot(size.width.toDouble(), size.height.toDouble()).toFloat()
                // Each band swings up to 28% of the width either side of its base position.
                val x = baseX * size.width + sin(phase * 1.8f + offset) * .28f * size.width
                // Rotation is 24° around the band's own center; the rectangle is twice the canvas
                // height and starts half a height above it, so the tilted band still spans the
                // screen top to bottom.
                withTransform({ rotate(24f, Offset(x, size.height / 2f)) }) {
                    drawRect(Brush.horizontalGradient(listOf(Color.Transparent, ribbon, Color.Transparent), startX = x - bandWidth / 2f, endX = x + bandWidth / 2f), Offset(x - bandWidth / 2f, -size.height / 2f), Size(bandWidth, size.height * 2f))
                }
            }
        }
        // The springs overshoot past 1, so alpha is clamped while scale may briefly exceed full
        // size. Scale is 0.4 + v·0.6: v 0 gives 0.4, v 1 gives 1.0, and v 1.1 gives 1.06.
        Image(painterResource(R.drawable.header_logo), null, modifier = Modifier.size(96.dp).offset(y = (-92).dp).clip(CircleShape).graphicsLayer { alpha = logoScale.value.coerceIn(0f, 1f); scaleX = .4f + logoScale.value * .6f; scaleY = .4f + logoScale.value * .6f })
        Row(Modifier.offset(y = 8.dp).graphicsLayer { alpha = pddScale.value.coerceIn(0f, 1f); scaleX = .4f + pddScale.value * .6f; scaleY = .4f + pddScale.value * .6f }, verticalAlignment = Alignment.Bottom) {
            Text("PDD", fontSize = 60.sp, fontWeight = FontWeight.Black, softWrap = false, maxLines = 1)
            // Reveals "online" left to right by growing a clipping box from 0 to its full measured
            // width as onlineProgress runs.
            Box(Modifier.width(with(density) { (onlineWidth * onlineProgress.value).toDp() }).clipToBounds(), contentAlignment = Alignment.CenterStart) {
                // Unbounded wrapContentWidth lets the text measure at full width even while its
                // box is narrow. onSizeChanged sits after the padding, so it sees only the text,
                // and the 8 dp start padding is added back to get the full width.
                Text("online", modifier = Modifier.padding(start = 8.dp, bottom = 10.dp).wrapContentWidth(Alignment.Start, unbounded = true).onSizeChanged { onlineWidth = it.width + with(density) { 8.dp.roundToPx() } }, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, maxLines = 1)
            }
        }
    }
}
