package com.example.vkcontactcenter

data class BillingOrder(
    val id: Long,
    val planCode: String,
    val days: Int,
    val amountRub: Int,
    val status: String,
    val paymentUrl: String
)
