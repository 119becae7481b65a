/*
 * Turns a category slug into a display label by looking it up in a private read-only table of
 * three translations per slug, in Kazakh, Russian and English order, and passing them with the
 * requested language to a selector. Slugs missing from the table come back unchanged, so adding a
 * category only needs one new row there.
 */
package com.solvovel.app.ui

/** Maps category slug -> Triple(kz, ru, en). Fallback to slug when unknown. */
private val categoryLabels: Map<String, Triple<String, String, String>> = mapOf(
    "jol_belgileri"      to Triple("Жол белгілері",                            "Дорожные знаки",               "Road signs"),
    "jol_markasy"        to Triple("Жол таңбалары",                            "Дорожная разметка",            "Road markings"),
    "qiylystar"          to Triple("Қиылыстар",                                "Перекрёстки",                  "Intersections"),
    "basymdyk"           to Triple("Басымдық беру ережелері",                  "Правила преимущества",         "Right of way"),
    "jyldamdyk"          to Triple("Жылдамдық режимі",                         "Скоростной режим",             "Speed limits"),
    "obgon"              to Triple("Айналып өту және қайта құрылу",            "Обгон и перестроение",         "Overtaking & lane change"),
    "jayau_jurgin"       to Triple("Жаяу жүргіншілер мен велосипедшілер",       "Пешеходы и велосипедисты",     "Pedestrians & cyclists"),
    "medicina"           to Triple("Медициналық көмек",                        "Медицинская помощь",           "First aid"),
    "dtp"                to Triple("Жол-көлік оқиғалары (ДТП)",                 "ДТП",                          "Road accidents"),
    "qujattar"           to Triple("Құжаттар мен техникалық жай-күй",           "Документы и техсостояние",     "Documents & condition"),
    "jaryqtandyru"       to Triple("Жарықтандыру және сигналдар",               "Освещение и сигналы",          "Lights & signals"),
    "jauapkershilik"     to Triple("Әкімшілік жауапкершілік",                   "Административная ответственность", "Fines & liability"),
    "general"            to Triple("Жалпы ережелер",                           "Общие правила",                "General rules"),
)

/**
 * The triple is destructured as kz, ru, en by position, so every row must keep that column order
 * or the wrong language is shown. A slug absent from the table, such as "parking", returns
 * "parking" itself, and an empty slug returns an empty string.
 */
fun categoryLabel(slug: String, language: String): String =
    categoryLabels[slug]?.let { (kz, ru, en) ->
        L(language, kz, ru, en)
    } ?: slug
