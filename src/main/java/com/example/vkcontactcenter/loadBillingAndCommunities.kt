/*
 * Loads billing status first and fetches communities only when no paywall is required, so a
 * paywalled account gets an empty list and the paywall flag.
 */
package com.example.vkcontactcenter

internal suspend fun MainActivity.loadBillingAndCommunities(): BillingLoadResult {
    val billing = api.loadBillingStatus(sessionToken)

    return if (billing.billing.paywallRequired) {
        BillingLoadResult(
            billing = billing,
            communities = emptyList(),
            showPaywall = true
        )
    } else {
        BillingLoadResult(
            billing = billing,
            communities = api.loadCommunities(sessionToken),
            showPaywall = false
        )
    }
}
