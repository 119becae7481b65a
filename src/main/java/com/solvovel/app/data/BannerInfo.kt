/*
 * Banner kind with an optional URL. The default is type "none" with no URL.
 */
package com.solvovel.app.data

data class BannerInfo(val type: String = "none", val url: String? = null)
