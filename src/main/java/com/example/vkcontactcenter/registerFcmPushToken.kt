package com.example.vkcontactcenter

/**
 * A null token throws before any request is sent.
 */
private suspend fun MainActivity.registerFcmPushToken(token: String?) {
    api.registerPushToken(sessionToken, token!!)
}
