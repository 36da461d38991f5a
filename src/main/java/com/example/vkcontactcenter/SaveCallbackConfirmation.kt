/*
 * Saves a community's callback confirmation string to the backend under the session token.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.saveCallbackConfirmation(community: Community, confirmation: String) {
    api.saveCallbackSettings(sessionToken, community.id, confirmation)
}
