/*
 * Creates a billing order for a plan's code and email, using the session token.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.createBillingOrder(plan: BillingPlan, email: String): BillingOrder =
    api.createBillingOrder(sessionToken, plan.code, email)
