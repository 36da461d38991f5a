/*
 * Pairs a connected Community with a warning string about messages.
 */
package com.example.vkcontactcenter

data class ConnectCommunityResult(
    val community: Community,
    val messagesWarning: String
)
