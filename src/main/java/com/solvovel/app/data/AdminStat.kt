package com.solvovel.app.data

/** One labelled figure at the top of an admin panel section. */
class AdminStat(val label: String, val value: String)
