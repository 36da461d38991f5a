/*
 * Holds a community's numeric id, with a screen name and type that may be absent.
 */
package com.example.vkcontactcenter

data class ResolvedCommunity(val id: Long, val screenName: String?, val type: String?)
