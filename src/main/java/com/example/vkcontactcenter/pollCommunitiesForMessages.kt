/*
 * For each community in the snapshot, in order, loads its conversations and hands each one to the
 * notification check.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.pollCommunitiesForMessages(snapshotCommunities: List<Community>) {
    snapshotCommunities.forEach { community ->
        val result = api.loadConversations(sessionToken, community.id, true)
        result.conversations.forEach { conversation ->
            inspectConversationForNotification(community, conversation)
        }
    }
}
