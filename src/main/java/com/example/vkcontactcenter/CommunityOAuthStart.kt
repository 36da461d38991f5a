package com.example.vkcontactcenter

data class CommunityOAuthStart(
    val authorizeUrl: String,
    val state: String,
    val expiresAt: String
)
