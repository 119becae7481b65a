/*
 * Shows the support threads for one status as a polled, tappable list and passes the chosen thread
 * id to the caller. The thread list and the polling loop are both keyed on status, so switching
 * status starts from an empty list and a new loop.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.objects
import com.solvovel.app.data.stringOrEmpty
import kotlinx.coroutines.delay
import org.json.JSONObject

// Support threads for a status, reloaded every twenty seconds; failed loads keep the current list.
@Composable internal fun Inbox(model:AppViewModel,status:String,onSelect:(Int)->Unit){
    val language=model.language
    // Keyed on status so another status never briefly shows the previous threads; being a state
    // list, clear and addAll trigger recomposition.
    val threads=remember(status){mutableStateListOf<JSONObject>()}
    // Compose cancels and restarts this loop when status changes or the screen leaves composition.
    // A success replaces the whole list.
    LaunchedEffect(status){while(true){runCatching{model.api.call("support_inbox",params=mapOf("status" to status))}.onSuccess{r->threads.clear();threads.addAll(r.optJSONArray("threads").objects())};delay(20_000)}}
    // The empty text also shows until the first load succeeds. Each row falls back to phone and
    // subject when the name or last message is blank.
    if(threads.isEmpty())Text(L(language,"Әзірге жоқ","Пока пусто","Nothing yet"),modifier=Modifier.padding(20.dp),color=mutedColor())
    // Each row also shows the user's avatar, an unread mark and the AI's reason for holding it back.
    else LazyColumn(Modifier.fillMaxSize()){items(threads,key={it.optInt("id")}){t->
        val u=t.optJSONObject("user")
        val uMark=if(t.optBoolean("unread"))"  ●" else ""
        ListRowCard(onClick={onSelect(t.optInt("id"))}){
            // An empty avatar URL is treated as no avatar.
            Avatar(u?.optString("avatar_url")?.takeIf{it.isNotEmpty()},40.dp)
            Column(Modifier.weight(1f)){Text("#${t.optInt("id")} ${t.stringOrEmpty("user_name").ifBlank{t.stringOrEmpty("user_phone")}}$uMark",fontWeight=FontWeight.Bold,color=textColor());Text(t.stringOrEmpty("last_message").ifBlank{t.stringOrEmpty("subject")},color=mutedColor(),maxLines=2,overflow=TextOverflow.Ellipsis)
                // optString returns an empty string when reason is absent, which hides the AI line.
                val reason=t.optString("reason")
                if(reason.isNotEmpty())Text("ИИ: $reason",color=Color(0xFF7C3AED),fontSize=11.sp,maxLines=2)
                Text("${t.stringOrEmpty("status")} · ${t.stringOrEmpty("updated_at").take(16).replace("T"," ")}",color=mutedColor())}
        }
    }}
}
