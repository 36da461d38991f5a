/*
 * Registers a push token for the session; the token must be non-null.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.registerFcmPushToken(token: String?) {
    api.registerPushToken(sessionToken, token!!)
}
