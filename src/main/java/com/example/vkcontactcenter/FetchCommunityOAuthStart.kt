/*
 * Requests the data that starts OAuth for one community, identified by its id.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.fetchCommunityOAuthStart(community: Community): CommunityOAuthStart =
    api.startCommunityOAuth(sessionToken, community.id)
