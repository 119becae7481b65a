package com.solvovel.app.ui

import com.solvovel.app.data.setHideRating

private suspend fun setHideRatingAndReport(vm: AppViewModel, value: Boolean) {
    // Any Throwable from the call, not only an Exception, is passed to reportError.
    try {
        setHideRating(vm.api, value)
    } catch (e: Throwable) {
        vm.reportError(e)
    }
}
