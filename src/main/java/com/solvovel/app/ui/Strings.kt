/*
 * Holds the app's user-interface text as a private table that maps each string key to its Kazakh
 * ("kz"), Russian ("ru") and English ("en") wording, and offers two lookup helpers. tr reads from
 * that table by key and language, and L picks one of three wordings the caller passes in, without
 * using the table. Both treat Kazakh as the default: any language code other than the known ones
 * gets the "kz" text. Neither keeps state, so callers can use them in any order. A key that is not
 * in the table comes back unchanged from tr instead of failing.
 */
package com.solvovel.app.ui

// Three languages: kz / ru / en.
private val strings: Map<String, Map<String, String>> = mapOf(
    // shell / nav
    "home" to mapOf("kz" to "Басты бет", "ru" to "Главная", "en" to "Home"),
    "settings" to mapOf("kz" to "Баптаулар", "ru" to "Настройки", "en" to "Settings"),
    "hello" to mapOf("kz" to "Сәлем", "ru" to "Здравствуйте", "en" to "Hello"),
    // home
    "today" to mapOf(
        "kz" to "Бүгінгі дайындықты бірден бастаңыз.",
        "ru" to "Начните подготовку прямо сейчас.",
        "en" to "Start today’s practice now.",
    ),
    "prepare" to mapOf("kz" to "ПДД емтиханына дайындал", "ru" to "Подготовка к экзамену ПДД", "en" to "Prepare for the driving exam"),
    "subtitle" to mapOf("kz" to "40 сұрақ · толық статистика", "ru" to "40 вопросов · полная статистика", "en" to "40 questions · full statistics"),
    "start" to mapOf("kz" to "Тестті бастау", "ru" to "Начать тест", "en" to "Start test"),
    "average" to mapOf("kz" to "Орташа балл", "ru" to "Средний балл", "en" to "Average score"),
    "pass_rate" to mapOf("kz" to "Өту пайызы", "ru" to "Процент сдачи", "en" to "Pass rate"),
    "best" to mapOf("kz" to "Үздік нәтиже", "ru" to "Лучший результат", "en" to "Best result"),
    "attempts" to mapOf("kz" to "Тест саны", "ru" to "Количество тестов", "en" to "Tests"),
    "mistakes" to mapOf("kz" to "Қателермен жұмыс", "ru" to "Работа над ошибками", "en" to "Review mistakes"),
    "mistakes_hint" to mapOf(
        "kz" to "Қате жауаптарды қайталап бекітіңіз.",
        "ru" to "Повторите вопросы с ошибками.",
        "en" to "Practice the questions you missed.",
    ),
    "mistakes_done" to mapOf("kz" to "Қателер қайталанды", "ru" to "Ошибки повторены", "en" to "Mistakes reviewed"),
    // auth
    "login" to mapOf("kz" to "Кіру", "ru" to "Войти", "en" to "Log in"),
    "register" to mapOf("kz" to "Тіркелу", "ru" to "Регистрация", "en" to "Sign up"),
    "username" to mapOf("kz" to "Логин", "ru" to "Логин", "en" to "Username"),
    "password" to mapOf("kz" to "Құпия сөз", "ru" to "Пароль", "en" to "Password"),
    "logout" to mapOf("kz" to "Аккаунттан шығу", "ru" to "Выйти из аккаунта", "en" to "Log out"),
    // settings
    "language" to mapOf("kz" to "Тіл", "ru" to "Язык", "en" to "Language"),
    "appearance" to mapOf("kz" to "Көрініс", "ru" to "Оформление", "en" to "Appearance"),
    "system" to mapOf("kz" to "Жүйе", "ru" to "Система", "en" to "System"),
    "light" to mapOf("kz" to "Ақ", "ru" to "Светлая", "en" to "Light"),
    "dark" to mapOf("kz" to "Қара", "ru" to "Тёмная", "en" to "Dark"),
    // quiz
    "next" to mapOf("kz" to "Келесі", "ru" to "Далее", "en" to "Next"),
    "finish" to mapOf("kz" to "Аяқтау", "ru" to "Завершить", "en" to "Finish"),
    "exit" to mapOf("kz" to "Шығу", "ru" to "Выйти", "en" to "Exit"),
    "passed" to mapOf("kz" to "Емтиханнан өттіңіз!", "ru" to "Экзамен сдан!", "en" to "You passed!"),
    "failed" to mapOf(
        "kz" to "Әлі де дайындалу қажет",
        "ru" to "Нужно ещё подготовиться",
        "en" to "Keep practicing",
    ),
    "dashboard" to mapOf("kz" to "Кабинетке қайту", "ru" to "Вернуться в кабинет", "en" to "Back to dashboard"),
    // nav / common
    "chats" to mapOf("kz" to "Чаттар", "ru" to "Чаты", "en" to "Chats"),
    "quiz" to mapOf("kz" to "Тест", "ru" to "Тест", "en" to "Test"),
    "errors" to mapOf("kz" to "Қателер", "ru" to "Ошибки", "en" to "Mistakes"),
    "loading" to mapOf("kz" to "Жүктелуде…", "ru" to "Загрузка…", "en" to "Loading…"),
    "total" to mapOf("kz" to "Барлығы", "ru" to "Всего", "en" to "Total"),
    "correct" to mapOf("kz" to "Дұрыс жауап", "ru" to "Правильный ответ", "en" to "Correct answer"),
    "wrong" to mapOf("kz" to "Қате жауап", "ru" to "Неправильный ответ", "en" to "Wrong answer"),
    "back" to mapOf("kz" to "Артқа", "ru" to "Назад", "en" to "Back"),
    "open" to mapOf("kz" to "Ашу", "ru" to "Открыть", "en" to "Open"),
    "cancel" to mapOf("kz" to "Бас тарту", "ru" to "Отмена", "en" to "Cancel"),
    "clear" to mapOf("kz" to "Тазалау", "ru" to "Очистить", "en" to "Clear"),
    "save" to mapOf("kz" to "Сақтау", "ru" to "Сохранить", "en" to "Save"),
    "delete" to mapOf("kz" to "Өшіру", "ru" to "Удалить", "en" to "Delete"),
    "done" to mapOf("kz" to "Дайын", "ru" to "Готово", "en" to "Done"),
    // profile / social
    "profile" to mapOf("kz" to "Профиль", "ru" to "Профиль", "en" to "Profile"),
    "friends" to mapOf("kz" to "Достар", "ru" to "Друзья", "en" to "Friends"),
    "likes" to mapOf("kz" to "Пост лайктары", "ru" to "Лайки постов", "en" to "Post likes"),
    "edit_profile" to mapOf("kz" to "Профильді өзгерту", "ru" to "Редактировать профиль", "en" to "Edit profile"),
    "clear_progress" to mapOf("kz" to "Прогресті тазалау", "ru" to "Очистить прогресс", "en" to "Clear progress"),
    "clear_confirm" to mapOf(
        "kz" to "Тест нәтижелері мен қателер өшіріледі. Жалғастырасыз ба?",
        "ru" to "Результаты тестов и ошибки будут удалены. Продолжить?",
        "en" to "Test results and mistakes will be deleted. Continue?",
    ),
    "bio" to mapOf("kz" to "Өзіңіз туралы", "ru" to "О себе", "en" to "About you"),
    "new_post" to mapOf("kz" to "Жаңа пост", "ru" to "Новая публикация", "en" to "New post"),
    "publish" to mapOf("kz" to "Жариялау", "ru" to "Опубликовать", "en" to "Publish"),
    "post_placeholder" to mapOf("kz" to "Не туралы ойлап отырсыз?", "ru" to "О чём вы думаете?", "en" to "What are you thinking?"),
    "add_photo" to mapOf("kz" to "Фото қосу", "ru" to "Добавить фото", "en" to "Add photo"),
    "comments" to mapOf("kz" to "Пікірлер", "ru" to "Комментарии", "en" to "Comments"),
    "comment_placeholder" to mapOf("kz" to "Пікір жазыңыз…", "ru" to "Напишите комментарий…", "en" to "Write a comment…"),
    "requests" to mapOf("kz" to "Сұраныстар", "ru" to "Запросы", "en" to "Requests"),
    "accept" to mapOf("kz" to "Қабылдау", "ru" to "Принять", "en" to "Accept"),
    "no_posts" to mapOf("kz" to "Әзірге пост жоқ", "ru" to "Публикаций пока нет", "en" to "No posts yet"),
    "no_friends" to mapOf("kz" to "Достар әлі жоқ", "ru" to "Друзей пока нет", "en" to "No friends yet"),
    "message_placeholder" to mapOf("kz" to "Хабарлама…", "ru" to "Сообщение…", "en" to "Message…"),
    "reply" to mapOf("kz" to "Жауап беру", "ru" to "Ответить", "en" to "Reply"),
    "replying_to" to mapOf("kz" to "Жауап", "ru" to "Ответ", "en" to "Reply"),
    "offline" to mapOf("kz" to "Интернет байланысы жоқ", "ru" to "Нет подключения к интернету", "en" to "No internet connection"),
    // categories practice
    "cat" to mapOf("kz" to "Санат бойынша дайындық", "ru" to "Подготовка по категориям", "en" to "Practice by category"),
    "catd" to mapOf(
        "kz" to "Таңдаулы тақырып бойынша жаттығыңыз. Рейтингке әсер етпейді.",
        "ru" to "Тренируйтесь по выбранной теме. Не влияет на рейтинг.",
        "en" to "Practice a topic of your choice. Does not affect your rating.",
    ),
    "category_lead" to mapOf(
        "kz" to "Бір санатты таңдап, тек соған арналған сұрақтармен жаттығыңыз. Бұл рейтингке әсер етпейді.",
        "ru" to "Выберите одну категорию и тренируйтесь только по её вопросам. Это не влияет на рейтинг.",
        "en" to "Pick one category and practice only its questions. This does not affect your rating.",
    ),
    "category_empty" to mapOf("kz" to "Әзірге санаттар дайындалуда.", "ru" to "Категории пока готовятся.", "en" to "Categories are being prepared."),
    "category_count" to mapOf("kz" to "Неше сұрақ жаттығасыз?", "ru" to "Сколько вопросов потренировать?", "en" to "How many questions?"),
    "category_done" to mapOf("kz" to "Жаттығу аяқталды", "ru" to "Тренировка завершена", "en" to "Practice complete"),
    "category_again" to mapOf("kz" to "Тағы жаттығу", "ru" to "Тренировать снова", "en" to "Practice again"),
    // global user search (by username)
    "find_user" to mapOf("kz" to "Логин арқылы іздеу", "ru" to "Поиск по логину", "en" to "Search by username"),
    "no_errors" to mapOf("kz" to "Қателер жоқ", "ru" to "Ошибок нет", "en" to "No mistakes"),
    "not_found" to mapOf("kz" to "Сұрақтар табылмады", "ru" to "Вопросы не найдены", "en" to "No questions found"),
)

/**
 * Looks up the text for key in the table in two steps: first the key, then the language inside
 * that entry. For example, tr("start", "ru") gives "Начать тест" and tr("start", "en") gives
 * "Start test". Language codes must match exactly, so "RU" or "de" is treated as an unknown
 * language and falls back to the Kazakh wording. Adding a string means adding a key to the table
 * with at least a "kz" value, because that value is the fallback below.
 */
fun tr(key: String, language: String): String {
    // If the key is absent, the key itself is returned as the display text. For example,
    // tr("missing", "en") gives "missing", so a mistyped key shows up on screen rather than
    // throwing. The language is never checked in this case.
    val entry = strings[key] ?: return key
    // When the entry has no text for the given language, this line uses the entry's "kz" value
    // through getValue, which throws NoSuchElementException if that value is absent. Every entry
    // in the table has a "kz" value, so for the keys shown this fallback always finds text. A new
    // entry without "kz" would throw here only when a language other than its own is requested.
    // Only a language code that has an entry in the map skips the fallback.
    return entry[language] ?: entry.getValue("kz")
}

/** Picks the value for the active language (kz/ru/en fallback to kz). */
fun L(language: String, kz: String, ru: String, en: String): String = when (language) {
    "ru" -> ru
    "en" -> en
    else -> kz
}
