/*
 * Holds one billing snapshot with dates kept as unparsed strings, where daysLeft may be null when
 * no count applies.
 */
package com.example.vkcontactcenter

data class BillingStatus(
    val active: Boolean,
    val state: String,
    val accessUntil: String,
    val trialStartedAt: String,
    val trialEndsAt: String,
    val paidUntil: String,
    val email: String,
    val daysLeft: Int?,
    val reminderStage: String,
    val paywallRequired: Boolean,
    val message: String
)
