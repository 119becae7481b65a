package com.solvovel.app.ui

import java.io.File

private sealed interface QuizVideoState {
    data object Loading : QuizVideoState
    data object Missing : QuizVideoState
    data object Failed : QuizVideoState
    /**
     * Only Ready carries a file; the other states hold no data.
     */
    data class Ready(val file: File) : QuizVideoState
}
