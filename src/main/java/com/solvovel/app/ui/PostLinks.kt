package com.solvovel.app.ui

// Links to posts of the form angime.php?post=<id>, and the handler that opens them by post id.
object PostLinks {
    // Opens the post with the given id; null until a handler is set.
    var open: ((Int) -> Unit)? = null

    /**
     * Unanchored, so it matches inside longer text; group 1 holds the post id.
     */
    val pattern = Regex("""pddtest\.online/angime\.php\?post=(\d+)""")
}
