/*
 * Shows a support screen with a language-aware note about AI spam filtering, followed by one card
 * per support resource fetched from the server. The resource list lives in remembered Compose
 * state, so assigning it after the fetch recomposes the cards. AdminModeScreen is the admin panel
 * with adminMode set to true.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.objects
import org.json.JSONObject

@Composable
internal fun Resources(vm: AppViewModel) {
    val lang = vm.language

    // Load the support resources from the server in the current language; failures leave the list empty
    val resources = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The loader is remembered per view model and reads vm.language when it runs, so it fetches in
    // whatever language is current at that moment.
    val loadRes = remember(vm) { suspend {
        val r = runCatching { vm.api.call("support_resources", params = mapOf("lang" to vm.language)) }
        // getOrThrow cannot throw here because isSuccess was checked first; objects turns the
        // "resources" array into the list of JSONObjects.
        if (r.isSuccess) resources.value = objects(r.getOrThrow().optJSONArray("resources")) }
    }
    // The Unit key makes the fetch run once, on first composition; a later language change updates
    // the note but does not refetch the cards.
    LaunchedEffect(Unit) { loadRes() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            L(lang,
                "ИИ тек анық спам мен мағынасыз хабарламаларды қалдырады. «ИИ қалдырған» бөлімін күн сайын қарап шығыңыз.",
                "ИИ отсеивает только явный спам. Проверяйте вкладку «Отсеял ИИ» каждый день.",
                "The AI filters only obvious spam. Check «AI filtered» every day."),
            color = mutedColor(), fontSize = 13.sp
        )
        resources.value.forEach { res ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(cardColor())
                    .padding(12.dp), verticalArrangement = Arrangement.Top
            ) {
                // optString returns an empty string for a missing key, so a resource without a
                // title or body shows a blank line instead of failing.
                Text(res.optString("title"), fontWeight = FontWeight.Bold)
                Text(res.optString("body"), color = mutedColor(), fontSize = 13.sp)
            }
        }
    }
}

@Composable fun AdminModeScreen(vm: AppViewModel) = AdminPanelScreen(vm, adminMode = true)
