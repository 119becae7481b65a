/*
 * Fills a lazy list scope with the duel home screen: a hint card, the random duel card, an
 * optional status line, a friends header, a loading or empty state, and one row per friend. The
 * function only emits items. All state it reads or passes on lives in the caller's state holders,
 * the friends list and the view model. The pending-friend, status, countdown, job and room holders
 * go unchanged into every DuelHomeItemContent row, so the rows and the random card share one
 * pending invite and one status line.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.SocialUser
import com.solvovel.app.ui.theme.pddRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Content of the duel home screen list: invite hint, random duel card,
// status message and the friends list.
internal fun buildDuelHomeList(
    friends: SnapshotStateList<SocialUser>,
    lang: String,
    model: AppViewModel,
    pendingFriend: MutableState<Int?>,
    statusMsg: MutableState<String?>,
    friendsLoaded: MutableState<Boolean>,
    scope: CoroutineScope,
    secondsLeft: MutableIntState,
    job: MutableState<Job?>,
    pendingRoom: MutableIntState,
    listScope: LazyListScope
) {
    listScope.item {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(cardColor())
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The circle uses onBackground as its fill and tints the icon with background, so the
            // icon contrasts with its circle in either theme.
            Box(
                Modifier
                    .size(50.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.onBackground),
                contentAlignment = Alignment.Center
            ) {
                // A null content description means accessibility services skip the icon.
                Icon(Icons.Filled.People, null, tint = MaterialTheme.colorScheme.background)
            }
            // L receives lang and the same hint in three languages; weight(1f) gives the text the
            // width left after the 50 dp circle and the 14 dp gap.
            Text(
                L(
                    lang,
                    "Досыңызды шақырыңыз: 40 сұрақ, емтихандағыдай. Бір-біріңізді дауыспен естисіздер, екеуі де жауап бергенде келесі сұраққа өтесіздер.",
                    "Пригласите друга: 40 вопросов, как на экзамене. Вы слышите друг друга голосом и переходите дальше, когда ответили оба.",
                    "Invite a friend: 40 questions like the real exam. You hear each other by voice and move on when both have answered."
                ),
                Modifier.weight(1f),
                color = mutedColor(),
                fontSize = 13.sp
            )
        }
    }

    listScope.item {
        // The second argument is true only while no invite is pending: null gives true, any friend
        // id gives false.
        DuelRandomCard(model, pendingFriend.value == null)
    }

    // This item exists only while statusMsg holds text, so setting it to null removes the line.
    statusMsg.value?.let { msg ->
        listScope.item {
            Text(msg, color = pddRed, fontWeight = FontWeight.SemiBold)
        }
    }
    listScope.item {
        Text(L(lang, "Достарыңыз", "Ваши друзья", "Your friends"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
    // A spinner shows until friendsLoaded is true, and the no_friends text appears only after
    // loading, when the list is still empty.
    if (!friendsLoaded.value) {
        listScope.item {
            CircularProgressIndicator(modifier = Modifier.padding(6.dp), strokeWidth = 2.dp)
        }
    } else if (friends.isEmpty()) {
        listScope.item {
            Text(tr("no_friends", lang), color = mutedColor())
        }
    }
    // toList copies the current entries. Each key is "f" plus the friend id, so ids must not
    // repeat, because LazyColumn rejects duplicate keys.
    val rows = friends.toList()
    listScope.items(rows.size, key = DuelHomeItemKey({ "f" + (it as SocialUser).id }, rows), contentType = DuelHomeItemContentType(DuelHomeNullContentType, rows)) { i ->
        DuelHomeItemContent(rows, pendingFriend, scope, model, lang, secondsLeft, job, pendingRoom, statusMsg)(this, i)
    }
}
