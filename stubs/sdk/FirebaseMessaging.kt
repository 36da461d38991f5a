// Stand-in for Firebase Cloud Messaging (push, a service that can't be had here): only what the app
// calls. It hands over a random push token, made once per install, through a Task as the real SDK does.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

/**
 * The push token is random and fixed per process, not issued by Firebase servers.
 */
class FirebaseMessaging private constructor() {
    val token = Task("${UUID.randomUUID()}:APA91b${UUID.randomUUID().toString().replace("-", "")}")

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}
