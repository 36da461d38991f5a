/*
 * Registers a push token with the backend on the IO dispatcher. A failure is shown as a status
 * message instead of being thrown.
 */
package com.example.vkcontactcenter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.sendFcmToken(token: String) {
    runCatching {
        withContext(Dispatchers.IO) {
            api.registerPushToken(sessionToken, token)
        }
    }.onFailure { error -> status("Push пока не зарегистрирован: ${error.message ?: "ошибка сервера"}") }
}
