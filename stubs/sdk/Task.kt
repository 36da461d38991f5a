// Stand-in for Google Play services' Task, as the Firebase Cloud Messaging stand-in hands it over.
package com.google.android.gms.tasks

/**
 * Listeners run synchronously, unlike in Play services.
 */
class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { listener(result) }
}
