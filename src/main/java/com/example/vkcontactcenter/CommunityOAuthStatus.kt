/*
 * Carries an OAuth status result whose community may be null.
 */
package com.example.vkcontactcenter

data class CommunityOAuthStatus(
    val status: String,
    val state: String,
    val communityId: Long,
    val community: Community?,
    val error: String
)
