/*
 * Connects a community, attempts a sync, then returns the connect result, a warning or error text,
 * and the reloaded communities.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.connectCommunityAndSync(
    community: Community,
    token: String,
    authorizedUserId: Long?
): Triple<ConnectCommunityResult, String?, List<Community>> {
    val result = api.connectCommunity(sessionToken, community.id, token, authorizedUserId)
    var syncError: String? = result.messagesWarning

    try {
        api.syncCommunity(sessionToken, community.id)
    } catch (e: Throwable) {
        // A sync failure replaces the warning, but a failure in the connect call above still
        // propagates.
        syncError = e.message ?: result.messagesWarning
    }

    return Triple(result, syncError, api.loadCommunities(sessionToken))
}
