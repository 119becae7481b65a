package com.solvovel.app.ui

import com.solvovel.app.data.AdminUser

/** Default `contentType` for the admin list items: every item gets null. */
object AdminListNoContentType : (AdminUser) -> Any? {
    /**
     * Null for every item means all items share one content type.
     */
    override operator fun invoke(it: AdminUser): Any? = null
}
