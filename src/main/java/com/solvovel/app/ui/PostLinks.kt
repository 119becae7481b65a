package com.solvovel.app.ui

// Ссылки на статьи вида angime.php?post=<id> и обработчик их открытия по post-id.
object PostLinks {
    // Открывает пост по его id; null, пока обработчик не выставлен.
    var open: ((Int) -> Unit)? = null

    /**
     * Unanchored, so it matches inside longer text; group 1 holds the post id.
     */
    val pattern = Regex("""pddtest\.online/angime\.php\?post=(\d+)""")
}
