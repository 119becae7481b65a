/*
 * Holds the state of the home-screen tour in Compose snapshot state, so composables that read it
 * recompose when it changes. The step number indexes into the ordered id list, and currentId turns
 * that index into an id. The same ids key the bounds map and select the title and body that text
 * returns. Changing the order of ids changes the tour order and which step each id belongs to.
 */
package com.solvovel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/** Обучение (тур) по первому экрану: список шагов, текущий шаг
 *  и границы блоков на экране, а также тексты для каждого шага. */
object HomeTour {
    /**
     * The position in this list is the step number, so step 0 is "rating" and step 6 is
     * "progress"; a step of 7 or more, or below 0, gives a null currentId.
     */
    val ids = listOf("rating", "top10", "modes", "start", "mistakes", "categories", "progress")
    /**
     * Setting this to a value past the last index hides the current step through currentId but
     * does not reset step to null.
     */
    var step: Int? by mutableStateOf<Int?>(null)          // null — тур выключен
    /**
     * Because this is a snapshot map, adding or replacing an id's Rect recomposes whatever reads
     * it.
     */
    val bounds = mutableStateMapOf<String, Rect>()         // id блока → его место на экране

    /** id текущего шага или null, если тур выключен или шаг вне списка. */
    val currentId: String?
        get() = step?.let { ids.getOrNull(it) }

    /**
     * Returns a pair of title and body for an id. The else branch covers "progress" and also any
     * unknown id, so an id such as "foo" gets the progress texts.
     */
    fun text(id: String, lang: String): Pair<String, String> = when (id) {
        "mistakes" -> L(lang, "Қателер", "Ошибки", "Mistakes") to L(lang,
            "Қате жауап берген сұрақтарың осында жиналады. Қайта дұрыс жауап берсең, тізімнен өшеді.",
            "Здесь собираются вопросы, где ты ошибся. Ответишь верно — вопрос уйдёт из списка.",
            "Questions you got wrong collect here. Answer them right and they leave the list.")
        "rating" -> L(lang, "Рейтинг", "Рейтинг", "Rating") to L(lang,
            "Мұнда деңгейің, PP ұпайың және жалпы рейтингтегі орның тұр. Нағыз тестті тапсырсаң PP қосылады, құлап қалсаң азаяды. Әр 1000 PP — жаңа деңгей.",
            "Здесь твой уровень, очки PP и место в общем рейтинге. Сдал реальный тест — PP добавляются, не сдал — уменьшаются. Каждые 1000 PP — новый уровень.",
            "Your level, PP points and place in the rating. Pass a real test and PP go up, fail and they go down. Every 1000 PP is a new level.")
        "modes" -> L(lang, "Тест режимі", "Режим теста", "Test mode") to L(lang,
            "Оңға-солға сырғытып режимді таңда: Нағыз тест (40 сұрақ, 40 минут, толық PP), Сынақ тест (уақыт шектеусіз, өте аз PP) және Бірге тест (досыңмен, жарты PP).",
            "Смахни влево-вправо и выбери режим: Реальный тест (40 вопросов, 40 минут, полные PP), Пробный (без времени, очень мало PP) и Тест вдвоём (с другом, половина PP).",
            "Swipe left or right to choose: Real test (40 questions, 40 minutes, full PP), Practice (no timer, very few PP) and Test together (with a friend, half PP).")
        "start" -> L(lang, "Бастау", "Начать", "Start") to L(lang,
            "«Тестті бастау» таңдалған режимді ашады. «Жаңа тест» — басынан, жаңа сұрақтармен.",
            "«Начать тест» открывает выбранный режим. «Новый тест» — с начала, с новыми вопросами.",
            "«Start test» opens the chosen mode. «New test» starts over with new questions.")
        "top10" -> L(lang, "Топ-10", "Топ-10", "Top 10") to L(lang,
            "Ең көп PP жинаған 10 адам. Басып, толық рейтингті және олардың профилін көре аласың.",
            "10 лидеров по PP. Нажми, чтобы открыть весь рейтинг и их профили.",
            "The 10 players with the most PP. Tap to see the full rating and their profiles.")
        "categories" -> L(lang, "Санаттар", "Категории", "Categories") to L(lang,
            "Тақырып бойынша дайындық: санатты таңда да, тек сол тақырыптың сұрақтарын тапсыр.",
            "Подготовка по темам: выбери категорию и решай вопросы только этой темы.",
            "Practice by topic: pick a category and answer only its questions.")
        else -> L(lang, "Прогресс", "Прогресс", "Progress") to L(lang,
            "Нәтижелерің, статистикаң және тапсырған тесттеріңнің тарихы.",
            "Твои результаты, статистика и история тестов.",
            "Your results, statistics and test history.")
    }

}
