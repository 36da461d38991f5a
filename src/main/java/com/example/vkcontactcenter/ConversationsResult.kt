package com.example.vkcontactcenter

data class ConversationsResult(
    val conversations: List<Conversation>,
    val syncError: String
)
