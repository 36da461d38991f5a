package com.example.vkcontactcenter

data class AuthResult(
    val token: String,
    val communities: List<Community>
)
