package com.solvovel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.Question
import com.solvovel.app.data.title

/** The question's text in the app's language, above its answers. */
@Composable
fun QuestionTitle(vm: AppViewModel, q: Question) {
    Text(q.title(vm.language), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}
