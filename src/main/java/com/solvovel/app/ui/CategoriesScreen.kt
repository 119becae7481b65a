/*
 * Practice by category: the lead text above the category reel (CategoryWheel), whose centred row
 * starts that category's quiz.
 */
package com.solvovel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.CategoryInfo
import com.solvovel.app.data.categories

@Composable
fun CategoriesScreen(vm: AppViewModel) {
    val lang = vm.language
    // Null while loading.
    var categories by remember { mutableStateOf<List<CategoryInfo>?>(null) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition. A failure is
        // reported and leaves an empty list, so the screen moves from the spinner to the empty
        // text rather than loading forever.
        runCatching { vm.api.categories() }.onSuccess { categories = it }.onFailure { vm.reportError(it); categories = emptyList() }
    }
    Scaffold(
        topBar = { ScreenTopBar(tr("cat", lang), { vm.pop() }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Text(tr("category_lead", lang), color = mutedColor(), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp))
            // Copied into a local val so the null check below can smart-cast it; a delegated state
            // property cannot be smart-cast.
            val list = categories
            // Null shows the spinner. An empty list, whether there are no categories or the load
            // failed, shows the empty message. Anything else shows the reel.
            when {
                list == null -> CenterLoading()
                list.isEmpty() -> EmptyText(tr("category_empty", lang))
                else -> CategoryWheel(vm, list)
            }
        }
    }
}
