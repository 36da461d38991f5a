/*
 * Describes one community with its role, connection and reply flags; unreadCount and photo fields
 * default to zero and empty.
 */
package com.example.vkcontactcenter

data class Community(
    val id: Long,
    val name: String,
    val role: String,
    val isConnected: Boolean,
    val canConnect: Boolean,
    val canReply: Boolean,
    val unreadCount: Int = 0,
    val photo100: String = "",
    val photo200: String = ""
) {
    /**
     * Joins the name, the roleLabel text for role and a status chosen only by isConnected.
     */
    override fun toString(): String {
        val status = if (isConnected) "подключено" else "нужно подключить"
        return "$name · ${roleLabel(role)} · $status"
    }
}
