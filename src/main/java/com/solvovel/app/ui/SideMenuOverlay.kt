/*
 * Builds the app's slide-in side menu, its open button and a plate price dialog, all coordinated
 * through the shared SideMenu.open and SideMenu.plate flags. SideMenuButton sets open to true, and
 * SideMenuOverlay then shows a scrim and a right-aligned panel, each in its own
 * AnimatedVisibility. Every menu action closes the panel before it runs, so navigation, scanning,
 * staff mode switches and logout happen with the flag already false. PlatePriceDialog checks the
 * input locally, asks vm.api for a price and shows the returned JSON fields. PlateField, MenuRow
 * and ModeButton are the reusable row and input pieces.
 */
package com.solvovel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvovel.app.R
import com.solvovel.app.data.RemoteFlags
import com.solvovel.app.ui.theme.pddBlue
import com.solvovel.app.ui.theme.pddRed

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Бүйірлік мәзірді ашатын батырма.
 * compact=true → гамбургер-белгісі, compact=false → шеңбер ішіндегі белгі.
 */
@Composable
fun SideMenuButton(compact: Boolean = false) {
    // Both branches only set SideMenu.open and never read it, so the button needs no state of its
    // own and any number of headers can show it.
    if (compact) {
        Box(
            modifier = Modifier
                .padding(end = 12.dp)
                .size(36.dp)
                .clip(CircleShape)
                .clickable { SideMenu.open = true },
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Filled.Menu, null, Modifier.size(21.dp)) }
    } else {
        // The circle variant uses a smaller 14dp icon because the circle itself comes from
        // HeaderCircle.
        HeaderCircle(onClick = { SideMenu.open = true }, modifier = Modifier.padding(end = 12.dp)) {
            Icon(Icons.Filled.Menu, null, Modifier.size(14.dp))
        }
    }
}

/** Бүкіл экранды жабатын бүйірлік меню. */
@Composable
fun SideMenuOverlay(vm: AppViewModel) {
    // The language value is read once here and passed to every label, so all rows switch language
    // together on recomposition.
    val lang = vm.language
    val context = LocalContext.current

    // The local helpers share one rule: go always closes the panel first, then pushes the route
    // through vm.push.
    fun close() { SideMenu.open = false }
    fun go(r: Route) { close(); vm.push(r) }

    // Артқы батырма menu-ды алдымен жабады
    BackHandler(enabled = SideMenu.open) { close() }

    // Жартылай-мөлдір фон — бос жерді басқанда жабылады
    AnimatedVisibility(visible = SideMenu.open, enter = fadeIn(), exit = fadeOut()) {
        // A null indication with its own remembered interaction source makes the scrim close
        // silently, with no ripple across the whole screen.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { close() }
        )
    }

    // Панель (оңнан сырғып шығады) — экранның ~70%-ы, ең көбі 272dp; жартылай мөлдір
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        // The lambda returns the full panel width as the offset, so the panel starts and ends just
        // off the right edge, matching the CenterEnd alignment of the parent Box.
        AnimatedVisibility(
            visible = SideMenu.open,
            enter = slideInHorizontally { it },
            exit = slideOutHorizontally { it }
        ) {
            // Clipping comes before background and border so that both follow the rounded left
            // corners, while the right side stays square against the screen edge.
            Column(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.7f)
                    .widthIn(max = 272.dp)
                    .clip(RoundedCornerShape(topStart = 28.dp, bottomStart = 28.dp))
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f))
                    .border(
                        0.5.dp,
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                        RoundedCornerShape(topStart = 28.dp, bottomStart = 28.dp),
                    )
                    .pointerInput(Unit) { detectTapGestures { } } // ішіне кірсе жаппасын
                    .pointerInput("drag") { sideMenuOverlayDrag() }
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { } // тартылған жерді де жаппасын
                    .statusBarsPadding()
                    .navigationBarsPadding()
            ) {
                // Сөзбен логотип және жабу батырмасы
                Row(
                    Modifier.fillMaxWidth().padding(start = 18.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f pushes the close button to the far end however long the title
                    // renders.
                    Text(
                        "SolvoVel",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.weight(1f)
                    )
                    // This button and a scrim tap both take the same close path, so either one
                    // leaves the same state.
                    IconButton(onClick = { close() }) {
                        Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(24.dp))
                    }
                }

                // Мәзір тармақтары (айналдырылады)
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // QR сканер
                    if (RemoteFlags.on("qr_scan_enabled")) MenuRow(Icons.Filled.QrCodeScanner, L(lang, "Сканерлеу", "Сканировать", "Scan")) {
                        // The panel closes before startQrScan runs, so the scanner opens with the
                        // menu already dismissed.
                        close(); startQrScan(context, vm)
                    }
                    // Менің QR кодым
                    if (RemoteFlags.on("my_qr_enabled")) MenuRow(Icons.Filled.QrCode, L(lang, "Менің QR кодым", "Мой QR-код", "My QR code")) { go(Route.MyQr) }
                    // Сақталғандар
                    if (RemoteFlags.on("saved_enabled")) MenuRow(Icons.Filled.Bookmark, L(lang, "Сақталғандар", "Сохранённые", "Saved")) { go(Route.Saved) }
                    // Шағымдар
                    MenuRow(Icons.Filled.Flag, L(lang, "Шағымдарым", "Мои жалобы", "My reports")) { go(Route.MyReports) }
                    // Баптаулар
                    MenuRow(Icons.Filled.Settings, tr("settings", lang)) { go(Route.Settings) }
                    // This row has no flag, so it always shows, like the reports and settings rows
                    // above it.
                    MenuRow(Icons.Filled.SupportAgent, L(lang, "Техподдержка", "Техподдержка", "Support")) { go(Route.Support) }
                    // «Нөмір бағасы» диалогын ашады (төмендегі SideMenu.plate)
                    MenuRow(Icons.Filled.DirectionsCar, L(lang, "Нөмір бағасы", "Цена номера", "Plate price")) { close(); SideMenu.plate = true }
                    if (RemoteFlags.on("schools_enabled")) MenuRow(Icons.Filled.School, L(lang, "Автомектептер", "Автошколы", "Driving schools")) { go(Route.Listings) }
                    if (RemoteFlags.on("listings_create_enabled")) MenuRow(Icons.Filled.Storefront, L(lang, "Менің хабарландыруларым", "Мои объявления", "My listings")) { go(Route.MyListings) }
                    // Тарифтер (сервер жалаушасымен қосылады)
                    if (RemoteFlags.on("subscriptions_enabled")) {
                        // The divider sits inside the flag check, so a gap line only appears when
                        // the plans row exists.
                        HorizontalDivider(modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
                        MenuRow(Icons.Filled.CreditCard, L(lang, "Тарифтік жоспарлар", "Тарифные планы", "Plans")) { go(Route.Plans) }
                    }
                    // This padding scrolls with the items and keeps the last row clear of the
                    // staff buttons below.
                    Spacer(Modifier.height(12.dp))
                }

                // Басқару режимдері (тек қызметкерлерге) + Шығу
                val dash = vm.dashboard
                // Comparing with true treats a null dashboard the same as a non-staff user, so no
                // mode button shows until dashboard data exists.
                if (dash?.isSupport == true) {
                    ModeButton(Icons.Filled.SupportAgent, L(lang, "Техподдержка режиміне өту", "Перейти в режим техподдержки", "Support mode")) {
                        close(); StaffModeState.set(context, "support")
                    }
                }
                // The support and admin checks are separate, so a user with both roles sees both
                // buttons.
                if (dash?.isAdmin == true) {
                    ModeButton(Icons.Filled.Shield, L(lang, "Әкімші режиміне өту", "Перейти в режим админа", "Admin mode")) {
                        close(); StaffModeState.set(context, "admin")
                    }
                }
                // The divider, logout row and staff buttons are outside the scrolling column, so
                // they stay at the bottom however many items are enabled above.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 18.dp))
                Spacer(Modifier.height(6.dp))
                // Passing pddRed here tints both the icon and the text of the logout row; the
                // panel closes before vm.logout runs.
                MenuRow(Icons.AutoMirrored.Filled.Logout, tr("logout", lang), pddRed) { close(); vm.logout() }
                Spacer(Modifier.height(18.dp))
            }
        }
    }

    // «Нөмір бағасы» диалогы
    if (SideMenu.plate) PlatePriceDialog(vm) { SideMenu.plate = false }

}

/**
 * Renders one full-width 50dp menu entry. The color parameter is shared by the icon and the label,
 * and it defaults to the theme's onSurface.
 */
@Composable
private fun MenuRow(icon: ImageVector, text: String, color: Color = MaterialTheme.colorScheme.onSurface, onClick: () -> Unit) {
    // clickable comes before padding, so the horizontal padding is tappable too and the ripple
    // spans the full row width.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp)
            .height(50.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(14.dp))
        Text(text, fontSize = 16.sp, color = color, fontWeight = FontWeight.Medium)
    }
}

/**
 * «Нөмір бағасы»: ҚР нөмірі (3 цифр + 3 латын әрпі) бойынша бағаны есептейді.
 * Нәтиже ақпарат үшін ғана.
 */
@Composable
fun PlatePriceDialog(vm: AppViewModel, onClose: () -> Unit) {
    // The input and result state is remembered inside the dialog, so it resets each time the
    // dialog leaves the composition and comes back.
    val lang = vm.language
    val scope = rememberCoroutineScope()
    val digitsState = remember { mutableStateOf("") }
    val lettersState = remember { mutableStateOf("") }
    var digits by digitsState
    var letters by lettersState
    // A null result hides the price card. Any non-null object, even an empty one, shows it.
    val resultState = remember { mutableStateOf<JSONObject?>(null) }
    val invalidState = remember { mutableStateOf(false) }
    val result by resultState
    var invalid by invalidState

    // Checks the input on the UI side, then starts one coroutine per press. The old result stays
    // visible until the new response replaces it.
    fun calc() {
        invalid = false
        // The input filters already cap both fields at three characters, so only a field that is
        // too short reaches this branch.
        if (digits.length != 3 || letters.length != 3) { invalid = true; return }
        // The coroutine belongs to the dialog's remembered scope, so it is cancelled when the
        // dialog leaves the composition.
        scope.launch { requestPlatePrice(vm, digitsState, lettersState, resultState, invalidState) }
    }

    // The confirm button does not close the dialog. Only dismiss, cancel or a tap outside calls
    // onClose.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { calc() }) { Text(L(lang, "Тексеру", "Проверить", "Check")) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("cancel", lang)) } },
        title = { Text(L(lang, "Нөмір бағасы", "Цена номера", "Plate price")) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ҚР нөмірі (ақ фон, қара жақтау, KZ-жоғары)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White)
                        .border(3.dp, Color.Black, RoundedCornerShape(10.dp))
                        .height(60.dp),
                ) {
                    // The flag and "KZ" label form a fixed left block, split from the input fields
                    // by the 2dp black bar below.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    ) {
                        KazakhFlag(Modifier.size(width = 42.dp, height = 22.dp).clip(RoundedCornerShape(6.dp)))
                        Text("KZ", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    // fillMaxHeight makes the divider match the plate's 60dp height.
                    Box(Modifier.width(2.dp).fillMaxHeight().background(Color.Black))
                    // The input is cleaned on every change: "12a34" becomes "123". Char.isDigit
                    // also accepts non-ASCII Unicode digits.
                    PlateField(digits, "000", KeyboardType.Number) { digits = it.filter(Char::isDigit).take(3) }
                    // Input is uppercased and then kept only in A to Z, so "ab1c" becomes "ABC"
                    // and Cyrillic letters are dropped.
                    PlateField(letters, "AAA", KeyboardType.Ascii) { letters = it.uppercase().filter { c -> c in 'A'..'Z' }.take(3) }
                }
                // invalid is cleared at the start of each calc call, so this message only reflects
                // the most recent press.
                if (invalid) {
                    Text(
                        L(lang, "3 цифр және 3 латын әрпін жазыңыз", "Введите 3 цифры и 3 латинские буквы", "Enter 3 digits and 3 latin letters"),
                        color = pddRed, fontSize = 13.sp,
                    )
                }
                // r is the response body, read with optInt and optDouble so that missing keys fall
                // back to defaults and do not throw.
                result?.let { r ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color(0xFF015CC8).copy(alpha = 0.1f))
                            .border(2.dp, Color(0xFF015CC8), RoundedCornerShape(16.dp))
                            .padding(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(L(lang, "Бұл нөмірдің бағасы", "Цена этого номера", "Price of this number"), color = mutedColor(), fontSize = 13.sp)
                        // With a comma as the grouping separator, 1234567 formats as "1,234,567
                        // ₸", and the replacement turns this into "1 234 567 ₸".
                        Text(
                            "%,d ₸".format(r.optInt("price")).replace(',', ' '),
                            fontSize = 28.sp, fontWeight = FontWeight.Bold,
                        )
                        // removeSuffix trims whole coefficients: 2.0 becomes "2 × 1000 ₸", while
                        // 1.5 stays "1.5 × 1000 ₸".
                        Text(
                            "${r.optDouble("coef").toString().removeSuffix(".0")} × ${r.optInt("mrp")} ₸",
                            color = mutedColor(), fontSize = 12.sp,
                        )
                    }
                }
                // This disclaimer shows whether or not a result exists.
                Text(
                    L(lang, "Есеп ақпарат үшін берілген. Нақты бағаны СпецЦОН-нан нақтылаңыз.",
                        "Расчёт справочный. Точную цену уточняйте в СпецЦОН.",
                        "For information only. Check the exact price at a SpecCON."),
                    color = mutedColor(), fontSize = 11.sp, textAlign = TextAlign.Center,
                )
            }
        },
    )
}

/**
 * A fixed 78dp monospace field sized for three characters. The caller's onChange does all
 * filtering and length limits, since this field accepts any text.
 */
@Composable
private fun PlateField(value: String, placeholder: String, keyboard: KeyboardType, onChange: (String) -> Unit) {
    // The keyboard capitalization option is only a hint to the keyboard. The letters field's own
    // filter is what really uppercases the text.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        textStyle = TextStyle(
            color = Color.Black, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
        ),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, keyboardType = keyboard),
        singleLine = true,
        modifier = Modifier.width(78.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.Center) {
                // The placeholder and the inner text share one centered Box and the same font
                // settings, so the grey "000" or "AAA" sits exactly where the typed characters
                // will appear.
                if (value.isEmpty()) Text(placeholder, color = Color(0xFFC4C4C4), fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                inner()
            }
        },
    )
}

/** ҚР жалауы (R.drawable.kz_flag). */
@Composable
fun KazakhFlag(modifier: Modifier) {
    // ContentScale.Crop fills the caller's bounds and trims any overflow, so the flag keeps its
    // aspect ratio in the 42×22dp slot.
    Image(
        painter = painterResource(R.drawable.kz_flag),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}

/** Қызметкерлерге: рөлге өту батырмасы */
@Composable
private fun ModeButton(icon: ImageVector, text: String, onClick: () -> Unit) {
    // The first padding acts as an outer margin. The later clip, background and clickable make a
    // blue rounded button whose ripple stays inside the corners, and the inner padding then insets
    // the content.
    Row(
        Modifier.padding(horizontal = 14.dp, vertical = 4.dp).fillMaxWidth()
            .height(46.dp).clip(RoundedCornerShape(14.dp)).background(pddBlue)
            .clickable(onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(icon, null, tint = Color.White)
        // Weight with maxLines = 1 keeps long labels on one line and the arrow pinned to the right
        // edge.
        Text(text, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
            modifier = Modifier.weight(1f), maxLines = 1)
        Text("→", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
