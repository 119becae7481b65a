/*
 * Edits the signed-in user's profile: it loads the profile once into local state, lets the user
 * change the name, nickname, bio and avatar, and sends everything in one update call. The image
 * picker and the remove-avatar row work against each other. Picking an image clears any pending
 * removal, and toggling removal discards any picked image. The avatar preview is chosen in a fixed
 * order: a locally picked image, then the server avatar, then the nickname's initial, then a
 * generic icon. Saving hands the server's response to the view model and closes the screen only if
 * the whole call succeeds.
 */
package com.solvovel.app.ui

import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import com.solvovel.app.data.Profile
import com.solvovel.app.data.profile
import com.solvovel.app.data.updateProfile

import com.solvovel.app.ui.theme.pddBlue

import kotlinx.coroutines.launch

@Composable
fun EditProfileScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    val lang = vm.language
    // Stays null until the profile loads. The server avatar preview and the remove row both read
    // avatarUrl from it.
    var user by remember { mutableStateOf<Profile?>(null) }
    var username by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var bio by remember { mutableStateOf("") }
    var removeAvatar by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var avatar by remember { mutableStateOf<Uri?>(null) }
    // With Unit as the key, the profile is fetched once, when the screen first enters composition.
    // On failure the fields keep their initial empty values and the error goes to reportError.
    LaunchedEffect(Unit) {
        runCatching { vm.api.profile() }.onSuccess { user = it; username = it.username; nickname = it.nickname; bio = it.bio }.onFailure { vm.reportError(it) }
    }
    // Picking a file clears any pending removal. GetContent delivers null when the user cancels,
    // so cancelling also drops an image picked earlier.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        avatar = uri
        removeAvatar = false
    }

    // busy is reset in finally, so the button becomes usable again even when saving throws.
    // The picked file is attached only when avatar is non-null; removal is sent as a separate
    // flag.
    fun save() {
        scope.launch {
            busy = true
            try {
                // The response of updateProfile is passed to updateDashboard. pop runs only when
                // neither call throws, so a failed save leaves the user on the screen with their
                // edits intact.
                vm.updateDashboard(vm.api.updateProfile(
                    username = username,
                    nickname = nickname,
                    bio = bio,
                    avatarDataUrl = avatar?.let { uriToDataUrl(context, it) },
                    removeAvatar = removeAvatar,
                ))
                vm.pop()
            } catch (e: Exception) {
                vm.reportError(e)
            } finally {
                busy = false
            }
        }
    }

    LazyScreen(contentPadding = PaddingValues(16.dp)) {
        item {
            SettingsSubHeader(title = L(lang, "Профильді өңдеу", "Редактировать профиль", "Edit profile"), onBack = { vm.pop() })
        }
        item {
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(modifier = Modifier.size(88.dp), contentAlignment = Alignment.BottomEnd) {
                    Box(
                        modifier = Modifier.size(88.dp).clip(CircleShape).background(pddBlue),
                        contentAlignment = Alignment.Center,
                    ) {
                        when {
                            // ImageDecoder exists only from API 28 (P). On older devices a picked
                            // image has no local preview, and the remote avatar or the initial is
                            // shown instead, although the pick is still sent on save.
                            !removeAvatar && avatar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                                // The bitmap is decoded once per uri rather than on every
                                // recomposition. The !! is needed because a delegated var cannot
                                // be smart-cast after the null check. A file the decoder can't
                                // read shows no preview.
                                val bitmap = remember(avatar) {
                                    runCatching { ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, avatar!!)).asImageBitmap() }.getOrNull()
                                }
                                bitmap?.let { Image(it, null, Modifier.fillMaxSize()) }
                            }
                            // A pending removal hides the server avatar right away, so the preview
                            // matches what the profile will show after saving.
                            !removeAvatar && !user?.avatarUrl.isNullOrBlank() -> RemoteImage(user?.avatarUrl, fallbackIcon = Icons.Outlined.PersonOutline, tint = Color.White)
                            // Shows the nickname's first character in upper case, so "solver"
                            // becomes "S".
                            nickname.isNotBlank() -> Text(nickname.first().uppercase(), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            else -> Icon(Icons.Outlined.PersonOutline, null, tint = Color.White)
                        }
                    }
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surface)
                            .clickable { launcher.launch("image/*") },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.CameraAlt, null, modifier = Modifier.size(15.dp), tint = pddBlue)
                    }
                }
            }
        }
        // The remove row is offered only when there is something to remove: a stored server avatar
        // or a freshly picked image.
        if (!user?.avatarUrl.isNullOrBlank() || avatar != null) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().clickable {
                        // The first tap marks removal and drops any picked image. A second tap
                        // cancels the removal but does not bring back the discarded pick.
                        removeAvatar = !removeAvatar
                        avatar = null
                    }.padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.DeleteOutline, null, tint = if (removeAvatar) MaterialTheme.colorScheme.error else pddBlue)
                    Column {
                        Text(L(lang, "Аватарды алып тастау", "Удалить аватар", "Remove avatar"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (removeAvatar) {
                                L(lang, "Сақтағанда әдепкі аватар қолданылады", "После сохранения будет использован аватар по умолчанию", "The default avatar will be used after saving")
                            } else {
                                L(lang, "Жүктелген суретті алып тастайды", "Удалит загруженное фото и вернет образ по умолчанию", "Removes the uploaded photo and returns the default avatar")
                            },
                            color = mutedColor(),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
        item { SettingsTextField("", username, { username = it }, L(lang, "Аты", "Имя", "Name"), "Icons.Outlined.PersonOutline") }
        item { SettingsTextField("", nickname, { nickname = it }, L(lang, "Никнейм", "Никнейм", "Nickname"), "Icons.Filled.AlternateEmail") }
        // Any edit that would make the bio longer than 250 characters is rejected whole. For
        // example, a paste that would reach 260 characters leaves the bio unchanged rather than
        // cutting it to 250.
        item { SettingsTextField("", bio, { if (it.length <= 250) bio = it }, L(lang, "Өзі туралы", "О себе", "About"), "Icons.Filled.Description", lines = 4) }
        item {
            // The busy flag set by save is passed to the button while the request is in flight.
            PrimaryButton(L(lang, "Сақтау", "Сохранить", "Save"), busy, background = pddBlue, contentColor = Color.White, onClick = ::save)
        }
    }
}
