/*
 * Renders the plate game screen: a car photo with a Kazakh licence plate drawn over it, a free
 * spin button, and a slide control to keep the latest spin. Coins, plate cells, blur flags,
 * region, status text, busy and the last spin come from PlateGameScreen's state; the spinning flag
 * and spins left are local remembered state. The layout reads them each time it recomposes. The spin button runs spin() and the slider runs claim(), each through a lambda
 * remembered against its keys. The keep offer is composed only while lastSpin is non-null and
 * nothing is busy or spinning.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.R
import com.solvovel.app.data.PlateSpin
import com.solvovel.app.data.plateClaim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plate game: spin a plate number for free and keep it for coins. PlateGameScreen holds the state
 * and hands it here; the delegates below read and write those holders.
 */
@Composable
fun PlateGameContent(
    padding: PaddingValues,
    language: String,
    model: AppViewModel,
    coinsState: MutableState<Int>,
    // Digit cells held as integers for indices 0..2. Each one is drawn through toString().
    digits: SnapshotStateList<Int>,
    // Blur flags: the first three belong to the digits, the next three to the letters.
    blur: SnapshotStateList<Boolean>,
    // Letter cells held as strings.
    letters: SnapshotStateList<String>,
    // Region code typed into the plate.
    regionState: MutableState<String>,
    // The last spun plate.
    lastSpinState: MutableState<PlateSpin?>,
    // The keep offer is not composed while this is true.
    busyState: MutableState<Boolean>,
    browsePurchased: MutableState<Boolean>,
    browseLabel: MutableState<String?>,
    // Status message shown under the plate; null hides it.
    availabilityState: MutableState<String?>,
    scope: CoroutineScope,
    browseLocked: Boolean,
) {
    // While a spin request runs the spin button is drawn at half alpha and ignores taps, and the
    // keep offer is hidden.
    val spinningState = remember { mutableStateOf(false) }
    val spinning by spinningState
    // Coin balance shown beside the coin icon.
    var coins by coinsState
    var region by regionState
    var availability by availabilityState
    // Number of free spins left today (null until known).
    val spinsLeftState = remember { mutableStateOf<Int?>(null) }
    val spinsLeft by spinsLeftState
    val showResult = remember { mutableStateOf(false) }
    var busy by busyState
    var lastSpin by lastSpinState

    fun spin() = startSpin(spinning || busy, scope, showResult, lastSpinState, availabilityState, spinningState, model,
        language, blur, digits, letters, regionState, spinsLeftState, coinsState)

    // Checks the region code (a single digit gets a leading zero), then claims the rolled plate on
    // the server for 100 coins.
    fun claim() {
        if (busy || lastSpin == null) return
        busy = true
        scope.launch {
            try {
                val code = regionOf(regionState)
                val num = code.toIntOrNull()
                if (num == null || num !in 1..20 || code.length != 2) {
                    availability = L(language,
                        "Нөмірді алу үшін аймақ кодын жазыңыз (01–20).",
                        "Чтобы забрать номер, впишите код региона (01–20).",
                        "Type the region code (01–20) to keep the plate.")
                    busy = false
                    return@launch
                }
                region = code
                coins = model.api.plateClaim(code)
                lastSpin = null
                availability = L(language,
                    "Нөмір сіздікі болды! Профильде бекітуге болады.",
                    "Номер ваш! Его можно закрепить в профиле.",
                    "The plate is yours! You can pin it in your profile.")
                model.refreshDashboard()
            } catch (e: Exception) {
                val m = e.message ?: ""
                // A region error keeps the rolled plate so the code can be corrected; any other
                // error drops it, which asks for a new spin.
                if (!m.contains("region")) lastSpin = null
                availability = when {
                    m.contains("points") -> L(language,
                        "Алу үшін 100 монета керек.",
                        "Нужно 100 монет, чтобы забрать.",
                        "You need 100 coins to keep it.")
                    m.contains("taken") -> L(language,
                        "Бұл нөмірді (осы аймақпен) басқа ойыншы алып қойды.",
                        "Этот номер (с этим регионом) уже забрал другой игрок.",
                        "Another player owns this plate with this region.")
                    m.contains("region") -> L(language,
                        "Аймақ кодын тексеріңіз (01–20).",
                        "Проверьте код региона (01–20).",
                        "Check the region code (01–20).")
                    else -> L(language,
                        "Қате шықты, қайталап көріңіз.",
                        "Ошибка, попробуйте ещё раз.",
                        "Something went wrong, try again.")
                }
            }
            busy = false
        }
    }

    // The column scrolls vertically, so the plate, hints and controls stay reachable on short
    // screens.
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Orange badge with a game (controller) icon noting that the plate is only a game.
            Row(
                modifier = Modifier.clip(CircleShape).background(Color(0xFFFF9500).copy(alpha = 0.14f)).padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The icon has no content description because the text next to it carries the
                // message.
                Icon(Icons.Filled.SportsEsports, null, Modifier.size(16.dp), tint = Color(0xFFFF9500))
                Text(L(language, "Ойын · нақты нөмір емес, тек көңіл көтеру үшін", "Игра · это не настоящий номер, просто для развлечения", "Game · not a real plate, just for fun"), color = Color(0xFFFF9500), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Coin readout. It recomposes whenever coins changes.
                CoinIcon(size = 22.dp)
                Text(coins.toString(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            // Car photo with the license plate drawn over it.
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            ) {
                // All plate geometry below derives from this width. A 360dp-wide screen is used as
                // the worked example.
                val width = maxWidth
                // Two thirds of the width gives a 3:2 band. At 360dp wide the band is 240dp tall.
                val bandHeight = width * 2f / 3f
                Box(
                    Modifier.width(width).height(bandHeight),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // FillBounds stretches the photo to exactly the band, so offsets computed from
                    // width and bandHeight line up with the picture whatever the image's own
                    // aspect ratio is.
                    Image(
                        painter = painterResource(R.drawable.car_photo),
                        contentDescription = null,
                        modifier = Modifier.width(width).height(bandHeight),
                        contentScale = ContentScale.FillBounds,
                    )
                    // The plate spans 44% of the width, which is 158.4dp at 360dp.
                    val plateWidth = width * 0.44f
                    // At 158.4dp, plateScale is 158.4 / 228 ≈ 0.695. The same value is used on
                    // both axes, so the 228x46 layout keeps its proportions.
                    val plateScale = plateWidth.value / 228f  // reference plate size 228x46 dp, scaled uniformly
                    // Subtracting half the scaled height (23 of 46) centres the plate at 71.875%
                    // of the band. Worked: 240 × 0.71875 = 172.5, minus 23 × 0.695 ≈ 16, gives a
                    // top of about 156.5dp.
                    val plateTop = bandHeight * 0.71875f - 23.dp * plateScale
                    // The x offset centres the plate: 180 − 79.2 = 100.8dp. graphicsLayer scaling
                    // changes drawing only, not layout, so the inner row is laid out at a full
                    // 228x46. requiredWidth lets that row overflow this narrower box. The row is
                    // centred here, then shrunk about its centre, so it visually fills the box of
                    // about 158x32dp.
                    Box(
                        Modifier.offset(x = width * 0.5f - plateWidth / 2f, y = plateTop).width(plateWidth).height(46.dp * plateScale),
                        contentAlignment = Alignment.Center,
                    ) {
                        // White license plate with a black frame.
                        // requiredWidth keeps the content at the intended size (not squeezed by the box).
                        Row(
                            Modifier
                                .requiredWidth(228.dp)
                                .height(46.dp)
                                .graphicsLayer { scaleX = plateScale; scaleY = plateScale }
                                .clip(RoundedCornerShape(7.dp))
                                .background(Color.White)
                                .border(2.5.dp, Color.Black, RoundedCornerShape(7.dp)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Kazakh flag with KZ below it.
                            Column(
                                modifier = Modifier.padding(horizontal = 7.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // The flag's 34x17dp size is in unscaled plate units, so it
                                // shrinks along with everything else by plateScale.
                                KazakhFlag(
                                    Modifier
                                        .size(34.dp, 17.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                )
                                Text("KZ", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            // Vertical divider. fillMaxSize inside the 46dp-tall row makes it a
                            // 2dp bar of full plate height.
                            Box(Modifier.width(2.dp).fillMaxSize().background(Color.Black))

                            // Three digits; a cell is blurred while its flag is set.
                            Row(
                                modifier = Modifier.padding(horizontal = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                // Cell i reads blur[i], and Modifier.blur softens the glyph while
                                // that flag is true. The fixed 20dp width keeps the cells aligned
                                // whatever glyph they show.
                                repeat(3) { i ->
                                    val digit = digits[i].toString()
                                    Text(
                                        text = digit, style = PlateStyle, modifier = Modifier.width(20.dp)
                                            .then(
                                                if (blur[i]) Modifier.blur(1.2.dp)
                                                else Modifier
                                            )
                                    )
                                }
                            }

                            // Three letters, using blur flags 3..5.
                            Row(
                                modifier = Modifier.padding(horizontal = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                // Letter i maps to blur[i + 3], so letters[0] pairs with the fourth
                                // blur flag.
                                repeat(3) { i ->
                                    val letter = letters[i]
                                    Text(
                                        text = letter, style = PlateStyle, modifier = Modifier.width(20.dp)
                                            .then(
                                                if (blur[i+3]) Modifier.blur(1.2.dp)
                                                else Modifier
                                            )
                                    )
                                }
                            }
                            // A second divider separates the letters from the region field.
                            Box(Modifier.width(2.dp).fillMaxSize().background(Color.Black))

                            // Editable region code: digits only, at most two.
                            Box(
                                modifier = Modifier.width(38.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Input is filtered on every change: non-digit characters are
                                // dropped, then the text is cut to two characters. Typing "a1b23"
                                // leaves "12", and an empty value stays possible. The number
                                // keyboard is only a hint, so the filter also covers pasted text.
                                BasicTextField(
                                    value = region,
                                    onValueChange = { region = it.filter(Char::isDigit).take(2)},
                                    modifier = Modifier.width(34.dp),
                                    textStyle = PlateStyle,

                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),

                                    singleLine = true,
                                )
                            }
                        }
                    }
                }
            }

            // The hint states the region range, the daily spin quota and the keep cost in three
            // languages. These figures are fixed strings and are not read from state.
            Text(
                L(language, "Аймақ кодын (01–20) кез келген уақытта жазуға болады, ол нөмірді алғанда сақталады.\nАйналдыру тегін (күніне 100 рет), нөмірді алу — 100 монета.",
                "Регион (01–20) можно вписать в любой момент — он сохранится, когда заберёте номер.\nПрокрутка бесплатна (100 раз в день), забрать номер — 100 монет.",
                "Type the region (01–20) any time; it is saved when you keep the plate.\nSpins are free (100 a day), keeping a plate costs 100 coins."),
                color = mutedColor(), fontSize = 13.sp, textAlign = TextAlign.Center,
            )

            // The status line is composed only while availability is non-null.
            availability?.let {
                Text(it, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            }

            // Spin — free, limited per day.
            val onSpin = remember(spinning, scope, model, language) {
                { spin() }
            }
            // onSpin is rebuilt only when spinning, scope, model or language changes.
            // clickable(enabled = !spinning) blocks taps while a spin runs, matching the 0.5
            // alpha.
            Row(
                modifier = Modifier.fillMaxWidth().height(56.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = if (spinning) 0.5f else 1f))
                    .clickable(enabled = !spinning, onClick = onSpin),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
            ) {
                // The icon is decorative (null description); the label that follows names the
                // action.
                Icon(Icons.Filled.Casino, null, tint = MaterialTheme.colorScheme.onPrimary)
                Spacer(Modifier.width(8.dp))
                Text(L(language, "Айналдыру · тегін", "Прокрутить · бесплатно", "Spin · free"), color = MaterialTheme.colorScheme.onPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            // The counter is hidden while spinsLeft is null.
            spinsLeft?.let { left ->
                Text(
                    L(language, "Бүгін тағы $left рет айналдыруға болады", "Сегодня ещё $left прокруток", "Spins left today: $left"),
                    color = mutedColor(), fontSize = 12.sp,
                )
            }

            // Offer to keep the spun plate for 100 coins.
            val current = lastSpin
            // The offer needs a spin that is not yet taken, with neither busy nor spinning set. If
            // any of these fails, the slider leaves composition entirely.
            if (current != null && !current.taken && !busy && !spinning) {
                // The 100 in this label matches the keep cost stated in the hint.
                val confirmLabel = L(language, "Алу үшін сырғытыңыз · 100", "Сдвиньте, чтобы забрать · 100", "Slide to keep · 100")
                // Because remember sits inside the if, the lambda is dropped when the offer
                // disappears. It is created again when the offer returns or when a key changes.
                val onConfirm = remember(spinning, scope, language, model) {
                    { claim() }
                }
                // Passing the remembered onConfirm keeps the callback identity stable across
                // recompositions while its keys stay the same.
                SlideToConfirm(confirmLabel, onConfirm)
            }

        }
}

/** A gold coin of the given size, shown beside the coin balance. */
@Composable
fun CoinIcon(size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(Color(0xFFFFC107)), contentAlignment = Alignment.Center) {
        Text("¢", color = Color(0xFF8D5A00), fontSize = (size.value * 0.6f).sp, fontWeight = FontWeight.Bold)
    }
}
