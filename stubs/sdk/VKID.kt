// Stand-in for the VK ID SDK (sign-in with VK, a service that can't be had here): only what the app
// calls. Authorization answers at once, as VK ID does once the user agrees, with a fresh random auth
// code and a device id made once per install.
package com.vk.id

import android.content.Context
import java.util.UUID

/**
 * Authorization ignores codeChallenge and state, which VK ID's PKCE flow binds to the code.
 */
class VKID private constructor(private val deviceId: String) {
    fun authorize(codeChallenge: String, state: String, onAuthCode: (code: String, deviceId: String) -> Unit) {
        onAuthCode(UUID.randomUUID().toString(), deviceId)
    }

    companion object {
        lateinit var instance: VKID
            private set

        fun init(context: Context) {
            instance = VKID(UUID.randomUUID().toString())
        }
    }
}
