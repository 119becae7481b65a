/*
 * Input spec made of a key, hint text and a numeric flag.
 */
package com.solvovel.app.data

class AdminInput(val key: String, val hint: String, val numeric: Boolean)
