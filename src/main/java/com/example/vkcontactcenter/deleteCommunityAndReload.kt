/*
 * Deletes a community on the server, then returns the reloaded community list.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.deleteCommunityAndReload(community: Community): List<Community> {
    api.deleteCommunity(sessionToken, community.id)
    return api.loadCommunities(sessionToken)
}
