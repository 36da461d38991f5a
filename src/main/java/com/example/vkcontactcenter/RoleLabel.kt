package com.example.vkcontactcenter

fun roleLabel(role: String): String = when (role) {
    "creator" -> "владелец"
    "administrator" -> "администратор"
    "editor" -> "редактор"
    "moderator" -> "модератор"
    "advertiser" -> "рекламодатель"
    else -> "участник"
}
