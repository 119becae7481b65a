/*
 * Generates a friend-invite QR image for the signed-in user, scans QR codes, and shows the screens
 * that follow a scan. startQrScan is the entry point for scanning. It checks a remote flag, opens
 * the ML Kit scanner, passes the raw text to ScannedQr.parse, and then pushes a friend route or a
 * web-login route onto vm's stack, or shows a notice. MyQrScreen loads the profile and draws
 * qrBitmap(friendQrPayload(id)). QrFriendScreen and QrLoginScreen each load their data once per
 * key, keep their progress in remembered state flags, and run their single network action in a
 * coroutine tied to the composition.
 */
package com.solvovel.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.solvovel.app.R
import com.solvovel.app.data.Profile
import com.solvovel.app.data.QrLoginInfo
import com.solvovel.app.data.RemoteFlags
import com.solvovel.app.data.profile
import com.solvovel.app.data.friendRequest
import com.solvovel.app.data.publicProfile
import com.solvovel.app.data.qrLoginInfo
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddGreen
import kotlinx.coroutines.launch

/** QR payload that opens the given user's profile. */
fun friendQrPayload(userId: Int) = "https://quizsite.example/profile.php?user_id=$userId"

/** Opens the ML Kit code scanner and routes the scanned QR code. */
fun startQrScan(context: Context, vm: AppViewModel) {
    // The flag is read on every call, so switching it off remotely blocks new scans without an app
    // restart; the notice is shown instead of the scanner.
    if (!RemoteFlags.on("qr_scan_enabled")) {
        vm.showNotice(L(vm.language, "Бұл бөлім уақытша қолжетімсіз",
            "Этот раздел временно недоступен", "This section is temporarily unavailable"))
        return
    }
    // Limiting formats to QR means the scanner does not return other barcode types to the success
    // listener.
    val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .build()
    // The scanner UI is run by Google Play services, and the listeners fire after it closes. A
    // null rawValue is passed as an empty string, so parse always receives text.
    GmsBarcodeScanning.getClient(context, options)
        .startScan()
        .addOnSuccessListener { barcode ->
            when (val qr = ScannedQr.parse(barcode.rawValue ?: "")) {
                is ScannedQr.Friend -> vm.push(Route.QrFriend(qr.userId))
                is ScannedQr.WebLogin -> vm.push(Route.QrLogin(qr.token))
                // Any text that parse does not recognise ends up here, including valid QR codes
                // from other sources.
                ScannedQr.Unknown -> vm.showNotice(L(vm.language,
                    "Бұл QR код SolvoVel-ға тиесілі емес",
                    "Этот QR-код не относится к SolvoVel",
                    "This QR code is not a SolvoVel code"))
            }
        }
        .addOnFailureListener {
            // Reached when the scan task fails, for example when Google Play services cannot start
            // the scanner.
            vm.showNotice(L(vm.language,
                "Сканер ашылмады. Google Play қызметтерін жаңартып көріңіз.",
                "Сканер не открылся. Обновите сервисы Google Play.",
                "The scanner did not open. Update Google Play services."))
        }
}

/**
 * The code uses error correction level H, which can recover roughly 30% of damaged modules. That
 * margin is needed because the avatar badge covers the centre: about 72dp of a 250dp image, or
 * (72/250)² ≈ 8% of its area. MARGIN 1 leaves a one-module quiet zone, and the white card padding
 * around the image adds more white space.
 */
private fun qrBitmap(text: String, size: Int = 720): Bitmap {
    val matrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 1))
    // Pixels are laid out row by row, the layout createBitmap expects, so index i maps to x = i %
    // size and y = i / size. For example, with size 720, i = 1441 gives x = 1, y = 2. A set module
    // becomes black and an unset one becomes white.
    val pixels = IntArray(size * size) { i ->
        if (matrix[i % size, i / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    // ARGB_8888 stores the opaque black and white ints as they are; the bitmap is size × size, 720
    // × 720 by default.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/**
 * Shows the signed-in user's own QR code with their name, so another user can scan it to add them
 * as a friend.
 */
@Composable
fun MyQrScreen(vm: AppViewModel) {
    val lang = vm.language
    var profile by remember { mutableStateOf<Profile?>(null) }
    // Keyed on Unit, so the profile is fetched once while the screen stays in composition. On
    // failure the error goes to vm.reportError and profile stays null.
    LaunchedEffect(Unit) {
        runCatching { vm.api.profile() }
            .onSuccess { profile = it }
            .onFailure { vm.reportError(it) }
    }
    Scaffold(
        topBar = { ScreenTopBar(L(lang, "Менің QR кодым", "Мой QR-код", "My QR code"), { vm.pop() }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        val p = profile
        if (p == null) {
            Box(Modifier.padding(padding).fillMaxSize()) { CenterLoading() }
            // Leaves the content lambda early, so none of the layout below runs until a profile
            // has arrived.
            return@Scaffold
        }
        // Keyed on p.id, so the 720px encode runs once per user id and not on every recomposition.
        val bitmap = remember(p.id) { qrBitmap(friendQrPayload(p.id)).asImageBitmap() }
        Column(
            modifier = Modifier
                .padding(padding).fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .shadow(16.dp, RoundedCornerShape(26.dp))
                    .clip(RoundedCornerShape(26.dp))
                    .background(Color.White)
                    .padding(18.dp),
                contentAlignment = Alignment.Center,
            ) {
                // FilterQuality.None keeps module edges sharp when the 720px bitmap is scaled down
                // to 250dp. Smoothed edges could blur neighbouring modules together.
                Image(bitmap, null, modifier = Modifier.size(250.dp), filterQuality = FilterQuality.None)
                // Avatar, or the header logo, over the centre of the code.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White)
                        .padding(5.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A null or empty avatar URL falls back to the logo. Both options are 62dp, so
                    // the badge stays 72dp square with its 5dp padding.
                    if (!p.avatarUrl.isNullOrEmpty()) {
                        PresenceAvatar(avatarUrl = p.avatarUrl, online = false, size = 62.dp)
                    } else {
                        Image(
                            painter = painterResource(R.drawable.header_logo),
                            contentDescription = null,
                            modifier = Modifier.size(62.dp).clip(RoundedCornerShape(14.dp)),
                        )
                    }
                }
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // An empty nickname falls back to the username, so this line is never blank while
                // a username exists.
                Text(
                    p.nickname.ifEmpty { p.username },
                    fontSize = 20.sp, fontWeight = FontWeight.Bold,
                )
                Text("@${p.username}", color = mutedColor())
            }
            Text(
                L(lang,
                    "Осы QR-кодты досыңа көрсет —\nол сені дос ретінде қоссын!",
                    "Покажи этот QR-код другу —\nпусть добавит тебя в друзья!",
                    "Show this QR code to your friend —\nlet them add you as a friend!"),
                modifier = Modifier.padding(horizontal = 8.dp),
                fontSize = 21.sp,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center,
                lineHeight = 29.sp,
            )
        }
    }
}

/**
 * Shown after scanning a friend code. It fetches the scanned user's public profile and offers a
 * friend request, unless the code is the viewer's own or the two are already friends.
 */
@Composable
fun QrFriendScreen(vm: AppViewModel, userId: Int) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var profile by remember { mutableStateOf<Profile?>(null) }
    var notFound by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var requesting by remember { mutableStateOf(false) }
    // Keyed on userId, so a new id fetches again. Any failure, whatever its cause, is shown as
    // "user not found".
    LaunchedEffect(userId) {
        runCatching { vm.api.publicProfile(userId) }
            .onSuccess { profile = it }
            .onFailure { notFound = true }
    }
    Scaffold(
        topBar = { ScreenTopBar(L(lang, "QR код", "QR-код", "QR code"), { vm.pop() }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            val p = profile
            // Order matters here: a loaded profile wins, then the not-found message, and otherwise
            // a spinner while the fetch is still pending.
            when {
                p != null -> {
                    PresenceAvatar(avatarUrl = p.avatarUrl, online = p.online, size = 96.dp)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(p.nickname.ifEmpty { p.username },
                                fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            if (p.verified) VerifiedBadge()
                        }
                        Text("@${p.username}", color = mutedColor())
                    }
                    // The own-code check only works when vm.dashboard is loaded. Its userId is
                    // compared with the scanned profile's id.
                    val me = vm.dashboard?.userId
                    when {
                        me != null && p.id == me -> Text(
                            L(lang, "Бұл сіздің QR кодыңыз",
                                "Это ваш QR-код", "This is your own QR code"),
                            color = mutedColor())
                        // isFriend is nullable, and comparing with true treats null the same as
                        // "not friends".
                        p.isFriend == true -> Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Icon(Icons.Filled.CheckCircle, null, tint = pddGreen)
                            Text(L(lang, "Сіз доссыз",
                                "Вы друзья", "You are friends"),
                                color = pddGreen, fontWeight = FontWeight.SemiBold)
                        }
                        else -> Row(
                            modifier = Modifier.fillMaxWidth().height(54.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (sent) pddGreen else pddBlue)
                                .clickable(enabled = !sent && !requesting) {
                                    // Setting requesting before launching disables the clickable
                                    // at once, so fast repeated taps cannot send duplicate
                                    // requests. After success, sent keeps the button disabled and
                                    // green. After a failure only requesting is reset, so the user
                                    // can tap again.
                                    requesting = true
                                    // The scope belongs to this composition, so leaving the screen
                                    // cancels a request still in flight.
                                    scope.launch {
                                        try {
                                            vm.api.friendRequest(userId)
                                            sent = true
                                        } catch (e: Exception) {
                                            vm.reportError(e)
                                        } finally {
                                            requesting = false
                                        }
                                    }
                                },
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // While the request runs, a small white spinner replaces the icon;
                            // otherwise the icon reflects sent.
                            if (requesting) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp),
                                    color = Color.White, strokeWidth = 2.dp)
                            } else {
                                Icon(if (sent) Icons.Filled.CheckCircle else Icons.Filled.PersonAdd,
                                    null, tint = Color.White)
                            }
                            Spacer(Modifier.width(8.dp))
                            Text(
                                if (sent) L(lang, "Сұраныс жіберілді",
                                    "Запрос отправлен", "Request sent")
                                else L(lang, "Досқа қосу",
                                    "Добавить в друзья", "Add friend"),
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Pushes the full profile on top of this screen, so back returns here.
                    TextButton(onClick = { vm.push(Route.UserProfile(p.id)) }) {
                        Text(L(lang, "Профильді ашу",
                            "Открыть профиль", "Open profile"),
                            fontWeight = FontWeight.SemiBold)
                    }
                }
                notFound -> Text(
                    L(lang, "Қолданушы табылмады",
                        "Пользователь не найден", "User not found"),
                    color = mutedColor())
                else -> CircularProgressIndicator()
            }
            // Pops this screen before scanning, so the next result's route replaces it rather than
            // stacking on top of it.
            TextButton(onClick = {
                vm.pop()
                startQrScan(context, vm)
            }) {
                Text(L(lang, "Қайта сканерлеу",
                    "Сканировать снова", "Scan again"))
            }
        }
    }
}

/**
 * Shown after scanning a website sign-in code. It loads the device and IP details tied to the
 * token, then lets the user confirm the sign-in or cancel it.
 */
@Composable
fun QrLoginScreen(vm: AppViewModel, token: String) {
    val lang = vm.language
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var info by remember { mutableStateOf<QrLoginInfo?>(null) }
    val expiredState = remember { mutableStateOf(false) }
    var expired by expiredState
    val confirmingState = remember { mutableStateOf(false) }
    var confirming by confirmingState
    val confirmedState = remember { mutableStateOf(false) }
    var confirmed by confirmedState
    // Keyed on token. Any failure to load the details is treated as an expired code, not reported
    // as an error.
    LaunchedEffect(token) {
        runCatching { vm.api.qrLoginInfo(token) }
            .onSuccess { info = it }
            .onFailure { expired = true }
    }
    Scaffold(
        topBar = { ScreenTopBar(L(lang, "Сайтқа кіру", "Вход на сайт", "Website sign-in"),
            { vm.pop() }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            Icon(
                if (confirmed) Icons.Filled.CheckCircle else Icons.Filled.Computer,
                null,
                modifier = Modifier.size(56.dp),
                tint = if (confirmed) pddGreen else pddBlue,
            )
            // Branch order sets priority: confirmed, then expired, then loaded details, and
            // otherwise a spinner. Because of this, a confirmed sign-in is never hidden by a later
            // expired flag.
            when {
                confirmed -> {
                    Text(L(lang, "Кіру расталды", "Вход подтверждён", "Sign-in confirmed"),
                        fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(
                        L(lang,
                            "Сайтта аккаунтыңызға кірдіңіз.",
                            "Вы вошли в аккаунт на сайте.",
                            "You are signed in on the website."),
                        color = mutedColor())
                    TextButton(onClick = { vm.pop() }) {
                        Text(L(lang, "Дайын", "Готово", "Done"),
                            fontWeight = FontWeight.SemiBold)
                    }
                }
                // Expired is reached either when loading the details fails or when confirmation
                // returns qr_expired.
                expired -> {
                    Text(
                        L(lang,
                            "QR кодтың мерзімі өтті",
                            "Срок QR-кода истёк",
                            "The QR code has expired"),
                        fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                    TextButton(onClick = {
                        vm.pop()
                        startQrScan(context, vm)
                    }) {
                        Text(L(lang, "Қайта сканерлеу",
                            "Сканировать снова", "Scan again"))
                    }
                }
                info != null -> {
                    // info is a delegated property, so Kotlin cannot smart-cast it after the null
                    // check. The non-null assertion repeats the check just made by this branch.
                    val qi = info!!
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp)).background(cardColor())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        InfoRow(L(lang, "Құрылғы", "Устройство", "Device"), qi.device)
                        // An empty IP is shown as a dash so the row is never blank.
                        InfoRow("IP", qi.ip.ifEmpty { "—" })
                        // The account name comes from vm.dashboard. If that is null, the row shows
                        // only "@".
                        InfoRow(L(lang, "Аккаунт", "Аккаунт", "Account"),
                            "@${vm.dashboard?.username.orEmpty()}")
                    }
                    Text(
                        L(lang,
                            "Тек өзіңіз сканерлеген кодты растаңыз. Растасаңыз, аккаунтыңыз осы телефонда және сол құрылғыда ғана ашық қалады.",
                            "Подтверждайте только код, который вы отсканировали сами. После подтверждения аккаунт останется открытым только на этом телефоне и на том устройстве.",
                            "Only confirm a code you scanned yourself. After confirming, your account stays signed in only on this phone and that device."),
                        color = mutedColor(), fontSize = 13.sp,
                        textAlign = TextAlign.Center)
                    Row(
                        modifier = Modifier.fillMaxWidth().height(54.dp)
                            .clip(RoundedCornerShape(16.dp)).background(pddBlue)
                            .clickable(enabled = !confirming) {
                                // As on the friend screen, the flag is set before launching so a
                                // second tap cannot confirm twice.
                                confirming = true
                                // A successful call switches the screen to its confirmed
                                // state, with a check icon and a Done button; an expired code
                                // shows the expired state, and other failures leave the details
                                // shown so the user can try again.
                                scope.launch { confirmQrLogin(vm, token, confirmedState, expiredState, confirmingState) }
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The spinner is added beside the label rather than replacing it, so the
                        // button text stays readable while the call runs.
                        if (confirming) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp),
                                color = Color.White, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(L(lang, "Растау", "Подтвердить", "Confirm"),
                            color = Color.White, fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                    // Cancel only pops this screen; no call is made for the token.
                    TextButton(onClick = { vm.pop() }) {
                        Text(L(lang, "Бас тарту", "Отмена", "Cancel"))
                    }
                }
                else -> CircularProgressIndicator()
            }
        }
    }
}

/**
 * Fixes the label column at 96dp, so the values in the device, IP and account rows start at the
 * same x position.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.width(96.dp), color = mutedColor())
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}
