package com.solvovel.app.ui.theme

// Capitalised aliases used by some screens. A file of their own, since beside the vals in Theme.kt
// their getters would have the same JVM names.
val PddBlue = pddBlue
val PddRed = pddRed
val PddGreen = pddGreen
