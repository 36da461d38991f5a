package com.example.vkcontactcenter

data class BillingPlan(
    val code: String,
    val days: Int,
    val amountRub: Int,
    val title: String
)
