package com.solvovel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvovel.app.data.Question
import com.solvovel.app.data.title

/** The question's video (when it has one) above its text; the quiz and the bot duel share it. */
@Composable
fun QuestionTitle(vm: AppViewModel, q: Question) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        q.mediaQuestionUrl?.let { QuizVideo(it, 0, vm.api.http, vm.language) }
        Text(q.title(vm.language), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}
