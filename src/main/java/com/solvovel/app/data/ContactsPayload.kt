/*
 * Pairs two SocialUser lists, friends and requests, in one value.
 */
package com.solvovel.app.data

data class ContactsPayload(val friends: List<SocialUser>, val requests: List<SocialUser>)
