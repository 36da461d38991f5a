package com.example.vkcontactcenter

data class BillingStatusResult(
    val billing: BillingStatus,
    val plans: List<BillingPlan>
)
