/*
 * Accepts a duel invite by its room id and opens the duel screen with the state that duelAccept
 * returns.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.DuelInvite
import com.solvovel.app.data.duelAccept

internal suspend fun duelInviteAccept(vm: AppViewModel, invite: DuelInvite, lang: String) {
    runCatching {
        vm.api.duelAccept(invite.roomId)
    }.onSuccess { state ->
        vm.push(Route.DuelPlay(state))
    }.onFailure { e ->
        if ((e.message ?: "").contains("subscription")) {
            vm.showNotice(
                L(
                    lang,
                    "«Тест вдвоем» тек жазылыммен ашық.",
                    "«Тест вдвоём» доступен только по подписке.",
                    "Test together is for subscribers.",
                )
            )
            vm.push(Route.Paywall)
        } else vm.reportError(e)
    }
}
