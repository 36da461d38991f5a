package com.example.vkcontactcenter

data class BillingLoadResult(
    val billing: BillingStatusResult,
    val communities: List<Community>,
    val showPaywall: Boolean
)
