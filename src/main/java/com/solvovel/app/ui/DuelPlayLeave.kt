/*
 * Leaves a duel room and swallows any failure, so callers never see an exception.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.duelLeave

internal suspend fun duelPlayLeave(vm: AppViewModel, room: Int) {
    runCatching { vm.api.duelLeave(room) }
}
