/*
 * Defines every screen the app can navigate to as a sealed interface, so a `when` over Route can
 * cover all cases without an else branch. Each destination either carries the values its screen
 * needs as data-class properties or is a singleton data object when it needs none. Every route
 * shows the bottom tab bar unless it overrides hidesTabBar to true.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.DuelState
import com.solvovel.app.data.Listing
import com.solvovel.app.data.SocialPost
import com.solvovel.app.data.SocialRoom
import com.solvovel.app.data.SocialUser

/**
 * Navigation destinations.
 */
sealed interface Route {
    /**
     * Both flags default to false, so Test() and Test(false, false) are equal under data-class
     * equality and count as the same destination.
     */
    data class Test(val real: Boolean = false, val restart: Boolean = false) : Route {
        /**
         * Replaces the interface's getter default of false; each route below that repeats this
         * override also hides the tab bar.
         */
        override val hidesTabBar: Boolean = true
    }

    data class CategoryQuiz(val slug: String, val count: Int) : Route {
        override val hidesTabBar: Boolean = true
    }

    /**
     * Argument-free routes are data objects, so there is exactly one instance each and they print
     * by name.
     */
    data object History : Route
    data object Categories : Route
    data object DuelHome : Route {
        override val hidesTabBar: Boolean = true
    }
    data object BotDuel : Route {
        override val hidesTabBar: Boolean = true
    }
    /**
     * Equality of this route depends on the whole DuelState value, not just on which screen it is.
     */
    data class DuelPlay(val state: DuelState) : Route {
        override val hidesTabBar: Boolean = true
    }
    data object Leaderboard : Route
    data object Paywall : Route {
        override val hidesTabBar: Boolean = true
    }
    data object Devices : Route
    data class HistoryReview(val id: Int) : Route
    data object Blocked : Route
    data object MyReports : Route

    data object News : Route {
        override val hidesTabBar: Boolean = true
    }
    data object Mistakes : Route {
        override val hidesTabBar: Boolean = true
    }
    data object Search : Route
    data object Saved : Route
    data object Notifications : Route

    data class Web(val url: String, val title: String) : Route

    data class Conversation(val user: SocialUser, val friendPrompt: Boolean = false) : Route {
        override val hidesTabBar: Boolean = true
    }

    data class Room(val room: SocialRoom, val discovered: Boolean = false) : Route {
        override val hidesTabBar: Boolean = true
    }

    data class UserProfile(val userId: Int) : Route

    /** The AI chat; a positive questionId asks it to explain that test question. */
    data class AiChat(val questionId: Int = 0) : Route {
        override val hidesTabBar: Boolean = true
    }

    /** Post sharhlari ekrani. */
    data class Comments(val post: SocialPost) : Route {
        override val hidesTabBar: Boolean = true
    }
    data object Settings : Route
    data object EditProfile : Route
    data object NotificationSettings : Route
    data object Admin : Route
    data object AdminList : Route
    data object AdminPoints : Route
    data object AdminUsers : Route
    data object AdminVerify : Route
    data object AdminGrant : Route
    data object Composer : Route
    data object MyQr : Route
    /**
     * The QR routes carry only the scanned user id or token string.
     */
    data class QrFriend(val userId: Int) : Route
    data class QrLogin(val token: String) : Route
    /**
     * userId is nullable, and a Plates route with null differs from one with any id.
     */
    data class Plates(val userId: Int?) : Route
    data object PlateGame : Route
    data object Listings : Route
    data class ListingDetail(val id: Int) : Route
    data object MyListings : Route
    /**
     * listing may be null, which the editor receives unchanged.
     */
    data class ListingEditor(val listing: Listing?) : Route {
        override val hidesTabBar: Boolean = true
    }
    data object School : Route
    /**
     * Support and Plans hide the tab bar like the other full-screen routes.
     */
    data object Support : Route {
        override val hidesTabBar: Boolean = true
    }
    data object Plans : Route {
        override val hidesTabBar: Boolean = true
    }

    /** Whether the bottom tab bar is hidden while this screen is open. */
    val hidesTabBar: Boolean get() = false
}
