/*
 * Records a chosen answer position and whether it was correct, with data-class equality.
 */
package com.solvovel.app.data

data class Picked(val position: Int, val correct: Boolean)
