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
import com.solvovel.app.data.SocialPost

@Composable
private fun Placeholder(name: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(name) }
}

@Composable fun HomeScreen(vm: AppViewModel) = Placeholder("HomeScreen")
@Composable fun ProgressScreen(vm: AppViewModel) = Placeholder("ProgressScreen")
@Composable fun FeedScreen(vm: AppViewModel) = Placeholder("FeedScreen")
@Composable fun ProfileScreen(vm: AppViewModel) = Placeholder("ProfileScreen")
@Composable fun QuizScreen(vm: AppViewModel, source: QuizSource) = Placeholder("QuizScreen")
@Composable fun PaywallScreen(vm: AppViewModel) = Placeholder("PaywallScreen")
@Composable fun DuelHomeScreen(vm: AppViewModel) = Placeholder("DuelHomeScreen")
@Composable fun BotDuelScreen(vm: AppViewModel) = Placeholder("BotDuelScreen")
@Composable fun CategoriesScreen(vm: AppViewModel) = Placeholder("CategoriesScreen")
@Composable fun HistoryScreen(vm: AppViewModel) = Placeholder("HistoryScreen")
@Composable fun LeaderboardScreen(vm: AppViewModel) = Placeholder("LeaderboardScreen")
@Composable fun NotificationsScreen(vm: AppViewModel) = Placeholder("NotificationsScreen")
@Composable fun SearchScreen(vm: AppViewModel) = Placeholder("SearchScreen")
@Composable fun SavedScreen(vm: AppViewModel) = Placeholder("SavedScreen")
@Composable fun ComposerScreen(vm: AppViewModel) = Placeholder("ComposerScreen")
@Composable fun CommentsScreen(vm: AppViewModel, post: SocialPost) = Placeholder("CommentsScreen")
@Composable fun PublicProfileScreen(vm: AppViewModel, userId: Int) = Placeholder("PublicProfileScreen")
@Composable fun EditProfileScreen(vm: AppViewModel) = Placeholder("EditProfileScreen")
@Composable fun SettingsScreen(vm: AppViewModel) = Placeholder("SettingsScreen")
@Composable fun NotificationSettingsScreen(vm: AppViewModel) = Placeholder("NotificationSettingsScreen")
@Composable fun DevicesScreen(vm: AppViewModel) = Placeholder("DevicesScreen")
@Composable fun BlockedScreen(vm: AppViewModel) = Placeholder("BlockedScreen")
@Composable fun MyReportsScreen(vm: AppViewModel) = Placeholder("MyReportsScreen")
@Composable fun WebScreen(vm: AppViewModel, url: String, title: String) = Placeholder("WebScreen")
@Composable fun AdminPanelScreen(vm: AppViewModel) = Placeholder("AdminPanelScreen")
@Composable fun AdminUsersScreen(vm: AppViewModel) = Placeholder("AdminUsersScreen")
@Composable fun AdminPointsScreen(vm: AppViewModel) = Placeholder("AdminPointsScreen")
@Composable fun AdminVerifyScreen(vm: AppViewModel) = Placeholder("AdminVerifyScreen")
@Composable fun AdminGrantScreen(vm: AppViewModel) = Placeholder("AdminGrantScreen")
@Composable fun AdminListScreen(vm: AppViewModel) = Placeholder("AdminListScreen")

/** The side-menu button draws nothing until the side menu is in the build. */
@Composable fun SideMenuButton() {}
