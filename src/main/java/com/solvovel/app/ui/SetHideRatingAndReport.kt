/*
 * Sends the hide-rating setting to vm.api, passing any Throwable, not only Exception, to
 * vm.reportError.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.setHideRating

internal suspend fun setHideRatingAndReport(vm: AppViewModel, value: Boolean) {
    try {
        vm.api.setHideRating(value)
    } catch (e: Throwable) {
        vm.reportError(e)
    }
}
