/*
 * Forwards the code, device id, code verifier and state to the api login call, without a session
 * token.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.loginWithVkIdCodeResult(
    code: String,
    deviceId: String,
    codeVerifier: String,
    state: String
): AuthResult =
    api.loginWithVkCode(
        code = code,
        deviceId = deviceId,
        codeVerifier = codeVerifier,
        state = state
    )
