/*
 * Three outcomes: Ready holds a file, while Missing and Failed carry no data.
 */
package com.solvovel.app.ui

import java.io.File

sealed interface QuizVideoStateBox {
    data class Ready(val file: File): QuizVideoStateBox
    data object Missing: QuizVideoStateBox
    data object Failed: QuizVideoStateBox
}
