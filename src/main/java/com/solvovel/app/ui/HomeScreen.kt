/*
 * The Home and Progress tabs and the full leaderboard. Home is one scrolling column whose blocks
 * carry the HomeTour ids (tourTarget), so HomeTourOverlay can walk them; every block is gated by
 * its RemoteFlags key, and the leaderboard parts also by vm.hideLeaderboard.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solvovel.app.data.HomeBanner
import com.solvovel.app.data.LeaderEntry
import com.solvovel.app.data.RemoteFlags
import com.solvovel.app.data.leaderboard
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddGreen
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The top 10 of the home marquee. */
internal suspend fun loadLeaders(vm: AppViewModel, leaders: androidx.compose.runtime.MutableState<List<LeaderEntry>>) {
    // A failure is ignored, and leaders keeps its last value. While it stays empty, HomeScreen
    // hides the top-10 card.
    runCatching { vm.api.leaderboard(10).leaders }.onSuccess { leaders.value = it }
}

/** The full leaderboard with the caller's own row; errors go to the snackbar. */
internal suspend fun loadLeaderboard(
    vm: AppViewModel,
    leaders: androidx.compose.runtime.MutableState<List<LeaderEntry>>,
    me: androidx.compose.runtime.MutableState<LeaderEntry?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The spinner is raised before the request and lowered after success or failure. me takes the
    // caller's own entry from the same reply.
    loading.value = true
    runCatching { vm.api.leaderboard(100) }
        .onSuccess { leaders.value = it.leaders; me.value = it.me }
        .onFailure { vm.reportError(it) }
    loading.value = false
}

/**
 * real and duel pick the route the start button opens; both false means the practice test. title
 * and text fill the pager card.
 */
private data class HomeMode(val real: Boolean, val duel: Boolean, val title: String, val text: String)

/**
 * Draws nothing when no dashboard is loaded. The leaders come from refreshHome on entry and on
 * pull. Banners are fetched once on entry, and only when their flag is on. HomeTourOverlay is
 * drawn over everything and gets the column's scroll state.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(vm: AppViewModel) {
    val lang = vm.language
    val dash = vm.dashboard ?: return
    val s = dash.stats
    val scroll = rememberScrollState()
    val leaders = remember { mutableStateOf<List<LeaderEntry>>(emptyList()) }
    var banners by remember { mutableStateOf<List<HomeBanner>>(emptyList()) }
    /**
     * When this is false the rating and top-10 cards still show, but they are not tappable.
     */
    val leaderboardOn = RemoteFlags.on("leaderboard_enabled") && !vm.hideLeaderboard
    LaunchedEffect(Unit) {
        refreshHome(vm, leaders)
        // A banner failure is ignored and simply leaves the row out. A pull-to-refresh does not
        // fetch banners again.
        if (RemoteFlags.on("home_banner_enabled")) runCatching { vm.api.homeBanners() }.onSuccess { banners = it }
    }
    Box(Modifier.fillMaxSize()) {
        Refreshable({ refreshHome(vm, leaders) }) {
            Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(scroll).padding(bottom = 24.dp)) {
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    ComposableSingletons.headerLogo()
                    Text("PDD online", Modifier.weight(1f).padding(start = 10.dp), fontSize = 20.sp, fontWeight = FontWeight.Black)
                    HeaderBell()
                    SideMenuButton()
                }
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The block shows only when the remote notice is not blank.
                    RemoteFlags.notice(lang).takeIf { it.isNotBlank() }?.let { notice ->
                        SectionCard { Text(notice, fontSize = 14.sp) }
                    }
                    Column {
                        Text("${tr("hello", lang)}, ${dash.username}!", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Text(tr("today", lang), color = mutedColor())
                    }
                    if (banners.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        banners.forEach { b ->
                            val title = b.title[lang].orEmpty()
                            // A banner is tappable only when it has a link, which opens in the Web
                            // route under the banner's title.
                            Column(
                                Modifier.width(280.dp).clip(RoundedCornerShape(16.dp)).background(cardColor())
                                    .clickable(enabled = b.linkUrl != null) { b.linkUrl?.let { vm.push(Route.Web(it, title)) } }
                            ) {
                                b.mediaUrl?.let { url ->
                                    val media = Modifier.fillMaxWidth().height(130.dp)
                                    // Videos and images share the same 130 dp cropped frame.
                                    if (b.isVideo) VideoPlayer(url, media, crop = true) else AsyncImage(url, null, media, contentScale = ContentScale.Crop)
                                }
                                Column(Modifier.padding(12.dp)) {
                                    if (title.isNotBlank()) Text(title, fontWeight = FontWeight.Bold)
                                    b.body[lang]?.takeIf { it.isNotBlank() }?.let { Text(it, color = mutedColor(), fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
                                }
                            }
                        }
                    }
                    if (RemoteFlags.on("home_rating_enabled")) HomeCard(Modifier.tourTarget("rating"), onClick = if (leaderboardOn) ({ vm.push(Route.Leaderboard) }) else null) {
                        Text(L(lang, "Рейтинг", "Рейтинг", "Rating"), color = mutedColor(), fontSize = 13.sp)
                        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("${s.points} PP", fontSize = 26.sp, fontWeight = FontWeight.Black)
                            // The sign comes from the value: +12 shows a green "+12", -5 shows a
                            // red "-5", and 0 shows nothing.
                            if (s.lastPpDelta != 0) Text((if (s.lastPpDelta > 0) "+" else "") + s.lastPpDelta, color = if (s.lastPpDelta > 0) pddGreen else pddRed, fontWeight = FontWeight.Bold)
                        }
                        Text(L(lang, "Деңгей ${s.level} · ${s.rank}-орын", "Уровень ${s.level} · ${s.rank} место", "Level ${s.level} · #${s.rank}"), color = mutedColor())
                    }
                    // Besides its flag, this card needs the leaderboard not hidden and at least
                    // one leader loaded.
                    if (RemoteFlags.on("home_top10_enabled") && !vm.hideLeaderboard && leaders.value.isNotEmpty()) {
                        HomeCard(Modifier.tourTarget("top10"), onClick = if (leaderboardOn) ({ vm.push(Route.Leaderboard) }) else null) {
                            Text(L(lang, "Топ-10", "Топ-10", "Top 10"), fontWeight = FontWeight.Bold)
                            LeaderMarquee(vm, leaders.value)
                        }
                    }
                    // The order is real, then practice, then duel, each kept only when its flag is
                    // on. An empty list hides both the pager and the start buttons.
                    val modes = buildList {
                        if (RemoteFlags.on("real_test_enabled")) add(HomeMode(true, false, L(lang, "Нағыз тест", "Реальный тест", "Real test"), L(lang, "40 сұрақ, 40 минут, толық PP", "40 вопросов, 40 минут, полные PP", "40 questions, 40 minutes, full PP")))
                        if (RemoteFlags.on("practice_enabled")) add(HomeMode(false, false, L(lang, "Сынақ тест", "Пробный тест", "Practice test"), L(lang, "${dash.access.practiceCount} сұрақ, уақыт шектеусіз", "${dash.access.practiceCount} вопросов, без времени", "${dash.access.practiceCount} questions, no timer")))
                        if (RemoteFlags.duelEnabled) add(HomeMode(false, true, L(lang, "Бірге тест", "Тест вдвоём", "Test together"), L(lang, "Досыңмен, жарты PP", "С другом, половина PP", "With a friend, half PP")))
                    }
                    if (modes.isNotEmpty()) {
                        val pager = rememberPagerState { modes.size }
                        HorizontalPager(pager, Modifier.tourTarget("modes"), pageSpacing = 10.dp) { page ->
                            HomeCard {
                                Text(modes[page].title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text(modes[page].text, color = mutedColor())
                                Text("${page + 1}/${modes.size}", color = mutedColor(), fontSize = 12.sp)
                            }
                        }
                        // The index is clamped so a page past the end of a shrunken list still
                        // maps to a mode. For example, page 2 with two modes uses index 1.
                        val mode = modes[pager.currentPage.coerceIn(modes.indices)]
                        Column(Modifier.tourTarget("start"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Duel opens DuelHome. A locked real test opens the paywall. Anything
                            // else starts a test, real or practice.
                            PrimaryButton(tr("start", lang), {
                                vm.push(when {
                                    mode.duel -> Route.DuelHome
                                    mode.real && dash.access.realLocked -> Route.Paywall
                                    else -> Route.Test(real = mode.real)
                                })
                            })
                            // Hidden for the duel mode and for a locked real test; it starts the
                            // same kind of test with restart set.
                            if (!mode.duel && !(mode.real && dash.access.realLocked)) SecondaryButton(L(lang, "Жаңа тест", "Новый тест", "New test"), { vm.push(Route.Test(real = mode.real, restart = true)) })
                        }
                    }
                    if (RemoteFlags.on("mistakes_enabled")) HomeCard(Modifier.tourTarget("mistakes"), onClick = { vm.push(Route.Mistakes) }) {
                        Text(tr("mistakes", lang), fontWeight = FontWeight.Bold)
                        Text(if (dash.mistakeCount > 0) "${dash.mistakeCount} · ${tr("mistakes_hint", lang)}" else tr("mistakes_done", lang), color = mutedColor())
                    }
                    if (RemoteFlags.on("categories_enabled")) HomeCard(Modifier.tourTarget("categories"), onClick = { vm.push(Route.Categories) }) {
                        Text(tr("cat", lang), fontWeight = FontWeight.Bold)
                        Text(tr("catd", lang), color = mutedColor())
                    }
                    // This card switches to tab index 1 instead of pushing a route.
                    if (RemoteFlags.on("progress_enabled")) HomeCard(Modifier.tourTarget("progress"), onClick = { vm.selectTab(1) }) {
                        Text(L(lang, "Прогресс", "Прогресс", "Progress"), fontWeight = FontWeight.Bold)
                        Text("${tr("average", lang)}: ${s.avgScore} · ${tr("pass_rate", lang)}: ${s.passRate}%", color = mutedColor())
                    }
                    // The plans show only to users without active access.
                    if (!dash.access.active && RemoteFlags.on("home_plans_enabled")) {
                        PlanCards(lang, dash.access.weekPrice, dash.access.monthPrice) { vm.push(Route.Paywall) }
                    }
                }
            }
        }
        // Drawn last in the Box, so it sits on top of the scrolling column.
        HomeTourOverlay(vm, scroll)
    }
}

/** The top 10 scrolling by itself; a touch pauses it for 3 s. A tap on a name opens that profile. */
@Composable
private fun LeaderMarquee(vm: AppViewModel, leaders: List<LeaderEntry>) {
    val state = rememberScrollState()
    val lastTouch = remember { mutableStateOf(0L) }
    // The collector records interactions into lastTouch. Its start value of 0 lets the scrolling
    // begin at once.
    LaunchedEffect(state) { state.interactionSource.interactions.collect(LeaderMarqueeCollector(lastTouch)) }
    // The loop restarts when the leaders list changes. Every 40 ms it moves 2 px, about 50 px per
    // second, and jumps back to 0 once it reaches the end. maxValue is 0 when the row fits on
    // screen, so a short row never moves.
    LaunchedEffect(leaders) {
        while (true) {
            delay(40)
            if (System.currentTimeMillis() - lastTouch.value > 3_000 && state.maxValue > 0) {
                state.scrollTo(if (state.value >= state.maxValue) 0 else state.value + 2)
            }
        }
    }
    Row(Modifier.horizontalScroll(state), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        leaders.forEach { e ->
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.background)
                    .clickable { vm.push(Route.UserProfile(e.user.id)) }.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("${e.position}", fontWeight = FontWeight.Bold, color = pddBlue)
                Avatar(e.user.avatarUrl, 24.dp)
                Text(e.user.displayName, maxLines = 1)
                Text("${e.points} PP", color = mutedColor(), fontSize = 12.sp)
            }
        }
    }
}

/** A card of the home and progress tabs; tappable when onClick is given. */
@Composable
private fun HomeCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(cardColor())
            .clickable(enabled = onClick != null) { onClick?.invoke() }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
        if (onClick != null) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = mutedColor())
    }
}

/**
 * Shows the dashboard stats and links to history, mistakes and the leaderboard, each gated by its
 * flag. It draws nothing without a dashboard and refreshes the dashboard once on entry. Clearing
 * progress goes through a confirm dialog.
 */
@Composable
fun ProgressScreen(vm: AppViewModel) {
    val lang = vm.language
    val dash = vm.dashboard ?: return
    val s = dash.stats
    val scope = rememberCoroutineScope()
    var confirm by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.refreshDashboard() }
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(L(lang, "Прогресс", "Прогресс", "Progress"), Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            SideMenuButton()
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionCard {
                StatLine(tr("average", lang), "${s.avgScore}")
                StatLine(tr("pass_rate", lang), "${s.passRate}%")
                StatLine(tr("best", lang), "${s.bestScore}")
                StatLine(tr("attempts", lang), "${s.attempts}")
                StatLine(L(lang, "Деңгей", "Уровень", "Level"), "${s.level}")
                StatLine("PP", "${s.points}")
                StatLine(L(lang, "Рейтингтегі орын", "Место в рейтинге", "Rank"), "${s.rank}")
            }
            if (RemoteFlags.on("history_enabled")) HomeCard(onClick = { vm.push(Route.History) }) { Text(L(lang, "Тесттер тарихы", "История тестов", "Test history"), fontWeight = FontWeight.Bold) }
            if (RemoteFlags.on("mistakes_enabled")) HomeCard(onClick = { vm.push(Route.Mistakes) }) { Text(tr("mistakes", lang), fontWeight = FontWeight.Bold) }
            if (RemoteFlags.on("leaderboard_enabled") && !vm.hideLeaderboard) HomeCard(onClick = { vm.push(Route.Leaderboard) }) { Text(L(lang, "Рейтинг", "Рейтинг", "Leaderboard"), fontWeight = FontWeight.Bold) }
            // This button only opens the confirm dialog below.
            TextButton({ confirm = true }) { Text(tr("clear_progress", lang), color = pddRed) }
        }
    }
    // Confirm closes the dialog before the clear starts, so a second tap cannot launch it again.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        text = { Text(tr("clear_confirm", lang)) },
        confirmButton = { TextButton({ confirm = false; scope.launch { clearProgressAndUpdateDashboard(vm) } }) { Text(tr("clear", lang), color = pddRed) } },
        dismissButton = { TextButton({ confirm = false }) { Text(tr("cancel", lang)) } },
    )
}

/**
 * A label on the left takes the free width, and the value sits at the right edge.
 */
@Composable
private fun StatLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = mutedColor())
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/**
 * Loads up to 100 leaders and the caller's own entry once on entry and on pull. The caller's row
 * stays pinned above the scrolling list.
 */
@Composable
fun LeaderboardScreen(vm: AppViewModel) {
    val lang = vm.language
    val leaders = remember { mutableStateOf<List<LeaderEntry>>(emptyList()) }
    val me = remember { mutableStateOf<LeaderEntry?>(null) }
    val loading = remember { mutableStateOf(true) }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { refreshLeaderboard(vm, leaders, me, loading) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // A tap anywhere on the top bar scrolls the list back to the first row.
        Box(Modifier.clickable { scope.launch { ScrollListToTop(list)() } }) {
            ScreenTopBar(L(lang, "Рейтинг", "Рейтинг", "Leaderboard"), { vm.pop() })
        }
        // Shown only when the reply carried the caller's entry; it stays fixed while the list
        // below scrolls.
        me.value?.let { LeaderRow(vm, it, mine = true) }
        Box(Modifier.weight(1f)) {
            // The spinner shows only before the first rows arrive. A later refresh keeps the old
            // rows visible.
            if (loading.value && leaders.value.isEmpty()) CenterLoading()
            else Refreshable({ refreshLeaderboard(vm, leaders, me, loading) }) {
                LazyColumn(Modifier.fillMaxSize(), list) {
                    // Rows are keyed by user id. The caller's own row inside the list is
                    // highlighted by comparing ids with the dashboard.
                    items(leaders.value, key = { it.user.id }) { LeaderRow(vm, it, mine = it.user.id == vm.dashboard?.userId) }
                }
            }
        }
    }
}

/**
 * The caller's row gets a light blue tint at 10 % alpha, and each row opens that user's profile.
 */
@Composable
private fun LeaderRow(vm: AppViewModel, e: LeaderEntry, mine: Boolean) {
    Row(
        Modifier.fillMaxWidth().background(if (mine) pddBlue.copy(alpha = 0.1f) else MaterialTheme.colorScheme.background)
            .clickable { vm.push(Route.UserProfile(e.user.id)) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("${e.position}", Modifier.width(32.dp), fontWeight = FontWeight.Bold)
        Avatar(e.user.avatarUrl, 40.dp)
        Column(Modifier.weight(1f)) {
            Text(e.user.displayName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(L(vm.language, "Деңгей ${e.level}", "Уровень ${e.level}", "Level ${e.level}"), color = mutedColor(), fontSize = 13.sp)
        }
        Text("${e.points} PP", fontWeight = FontWeight.Bold)
    }
}
