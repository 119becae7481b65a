/*
 * The own-profile tab: header with the side menu and settings, avatar, name, counters, the
 * account rows (edit, saved, admin, my reports, logout) and the user's posts.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.PlateInfo
import com.solvovel.app.data.Profile
import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.pinnedPlate
import com.solvovel.app.data.profile
import com.solvovel.app.data.userPosts
import com.solvovel.app.ui.theme.PddRed

@Composable
fun ProfileScreen(vm: AppViewModel) {
    val lang = vm.language
    var profile by remember { mutableStateOf<Profile?>(null) }
    val posts = remember { mutableStateListOf<SocialPost>() }
    var pinned by remember { mutableStateOf<PlateInfo?>(null) }
    suspend fun load() {
        runCatching { vm.api.profile() }.onFailure { vm.reportError(it) }.onSuccess { p ->
            profile = p
            runCatching { vm.api.userPosts(p.id) }.onSuccess { posts.clear(); posts.addAll(it) }
            runCatching { vm.api.pinnedPlate(null) }.onSuccess { pinned = it }
        }
    }
    LaunchedEffect(Unit) { load() }
    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        val p = profile ?: return@Box CenterLoading()
        Refreshable({ load() }) {
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("profile", lang), Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        IconButton({ vm.push(Route.Settings) }, content = ProfileScreensSingletons.settingsIcon)
                        IconButton({ SideMenu.open = true }, content = ProfileScreensSingletons.menuIcon)
                    }
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            Avatar(p.avatarUrl, 84.dp)
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                NicknameLine(p.nickname.ifBlank { p.username }, p.premiumPlan)
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text("@${p.username}", color = mutedColor())
                                    if (p.toSocialUser().showsBadge) VerifiedBadge()
                                }
                                ProfilePlateButton(vm, p.id, pinned, own = true)
                            }
                        }
                        if (p.bio.isNotBlank()) Text(p.bio)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                            Counter("${p.friendsCount}") { Text(tr("friends", lang)) }
                            Counter("${p.likesCount}") { Text(tr("likes", lang)) }
                            Counter("${p.points}", ProfileScreensSingletons.pointsLabel)
                            Counter("${p.level}") { Text(L(lang, "Деңгей", "Уровень", "Level")) }
                        }
                        SecondaryButton(tr("edit_profile", lang), { vm.push(Route.EditProfile) })
                        AccessUntilCard(vm)
                        ProfileRow(ProfileScreensSingletons.savedIcon, L(lang, "Сақталғандар", "Сохранённые", "Saved")) { vm.push(Route.Saved) }
                        if (vm.dashboard?.isAdmin == true) ProfileRow(ProfileScreensSingletons.adminIcon, L(lang, "Әкімші", "Админ", "Admin")) { vm.push(Route.Admin) }
                        ProfileRow(ProfileScreensSingletons.myReportsIcon, L(lang, "Шағымдарым", "Мои жалобы", "My reports")) { vm.push(Route.MyReports) }
                        ProfileRow(ProfileScreensSingletons.logoutIcon, tr("logout", lang), PddRed) { vm.logout() }
                    }
                }
                if (posts.isEmpty()) item { EmptyText(tr("no_posts", lang)) }
                items(posts.size) { PostListItem(posts.toList(), vm, posts)(this, it) }
            }
        }
    }
}

@Composable
private fun Counter(value: String, label: @Composable () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        label()
    }
}

@Composable
private fun ProfileRow(icon: @Composable () -> Unit, text: String, color: Color = textColor(), onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.width(14.dp))
        Text(text, color = color, fontWeight = FontWeight.Medium)
    }
}
