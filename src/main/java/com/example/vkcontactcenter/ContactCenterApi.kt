/*
 * Wraps a backend's HTTP JSON API for the app. Each public method builds a path and an optional
 * JSON body, then sends them through getJson, getPublicJson, postJson or deleteJson. It then maps
 * the reply into data objects. Every sender gets its connection from open, which joins baseUrl
 * with the path and sets timeouts, and passes it to readJson, which turns non-2xx replies into
 * IllegalStateException with the server's message. The login methods return an AuthResult whose
 * token the other calls send as a bearer token; calls block until the reply is read, and baseUrl
 * is the only state.
 */
package com.example.vkcontactcenter

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl may end with any number of slashes, since open trims them before appending a path, and
 * every path here starts with '/'.
 */
class ContactCenterApi(private val baseUrl: String) {
    /**
     * Sends no Authorization header. A reply without "token" makes getString throw JSONException,
     * while a missing "communities" array yields an empty list.
     */
    fun loginWithVkToken(vkAccessToken: String): AuthResult {
        val body = JSONObject().put("access_token", vkAccessToken)
        val json = postJson("/api/auth/vk-token", null, body)
        return AuthResult(
            token = json.getString("token"),
            communities = parseCommunities(json.optJSONArray("communities") ?: JSONArray())
        )
    }

    /**
     * All four values go to the server unchanged; the exchange happens there, and the reply is
     * parsed the same way as in loginWithVkToken.
     */
    fun loginWithVkCode(code: String, deviceId: String, codeVerifier: String, state: String): AuthResult {
        val body = JSONObject()
            .put("code", code)
            .put("device_id", deviceId)
            .put("code_verifier", codeVerifier)
            .put("state", state)
        val json = postJson("/api/auth/vk-code", null, body)
        return AuthResult(
            token = json.getString("token"),
            communities = parseCommunities(json.optJSONArray("communities") ?: JSONArray())
        )
    }

    /**
     * Same reply handling as the other logins, but only the single code is posted, to a different
     * endpoint.
     */
    fun loginWithVkOAuthCode(code: String): AuthResult {
        val body = JSONObject().put("code", code)
        val json = postJson("/api/auth/vk-oauth-code", null, body)
        return AuthResult(
            token = json.getString("token"),
            communities = parseCommunities(json.optJSONArray("communities") ?: JSONArray())
        )
    }

    /**
     * A reply without a "communities" array gives an empty list rather than an error.
     */
    fun loadCommunities(sessionToken: String): List<Community> {
        val json = getJson("/api/me/communities", sessionToken)
        return parseCommunities(json.optJSONArray("communities") ?: JSONArray())
    }

    /**
     * Uses the public endpoint with no token. Every field is optional, so an empty object {}
     * yields versionCode 0, forceUpdate false and requiredUpdateDelta 4, the only non-zero
     * default.
     */
    fun loadAppVersion(): AppVersionInfo {
        val json = getPublicJson("/api/app/version")
        return AppVersionInfo(
            versionName = json.optString("version_name", ""),
            versionCode = json.optInt("version_code", 0),
            minSupportedVersionCode = json.optInt("min_supported_version_code", 0),
            requiredUpdateDelta = json.optInt("required_update_delta", 4),
            forceUpdate = json.optBoolean("force_update", false),
            apkUrl = json.optString("apk_url", ""),
            pageUrl = json.optString("page_url", ""),
            sha256 = json.optString("sha256", ""),
            sizeBytes = json.optLong("size_bytes", 0),
            notes = json.optString("notes", "")
        )
    }

    /**
     * "billing" is required and getJSONObject throws if it is absent, while "plans" falls back to
     * an empty list.
     */
    fun loadBillingStatus(sessionToken: String): BillingStatusResult {
        val json = getJson("/api/billing/status", sessionToken)
        return BillingStatusResult(
            billing = parseBillingStatus(json.getJSONObject("billing")),
            plans = parseBillingPlans(json.optJSONArray("plans") ?: JSONArray())
        )
    }

    fun createBillingOrder(sessionToken: String, planCode: String, email: String): BillingOrder {
        val body = JSONObject()
            .put("plan_code", planCode)
            .put("email", email)
        val json = postJson("/api/billing/orders", sessionToken, body)
        // The reply must contain an "order" object, or getJSONObject throws.
        val order = json.getJSONObject("order")
        // planCode falls back to the plan that was requested. paymentUrl prefers the top-level
        // payment_url, then the one inside order, then an empty string.
        return BillingOrder(
            id = order.optLong("id", 0),
            planCode = order.optString("plan_code", planCode),
            days = order.optInt("days", 0),
            amountRub = order.optInt("amount_rub", 0),
            status = order.optString("status", ""),
            paymentUrl = json.optString("payment_url", order.optString("payment_url", ""))
        )
    }

    fun resolveCommunity(sessionToken: String, value: String): ResolvedCommunity {
        // Form-encodes the value so that characters such as '&', '?' or '/' stay inside the query
        // parameter.
        val encoded = URLEncoder.encode(value, "UTF-8")
        val json = getJson("/api/vk/resolve-community?value=$encoded", sessionToken)
        val id = json.optLong("community_id", 0L)
        // A missing, zero or negative community_id is treated as a failed lookup.
        if (id <= 0L) {
            throw IllegalStateException("Сервер не вернул ID сообщества")
        }
        // Blank screen_name and type become null rather than empty strings.
        return ResolvedCommunity(
            id = id,
            screenName = json.optString("screen_name", "").ifBlank { null },
            type = json.optString("type", "").ifBlank { null }
        )
    }

    fun connectCommunity(
        sessionToken: String,
        communityId: Long,
        communityToken: String,
        authorizedUserId: Long? = null
    ): ConnectCommunityResult {
        val body = JSONObject().put("community_token", communityToken)
        // Only a positive id is sent; null, zero or negative values leave the field out of the
        // body.
        if (authorizedUserId != null && authorizedUserId > 0) {
            body.put("authorized_user_id", authorizedUserId)
        }
        val json = postJson(
            "/api/communities/$communityId/connect",
            sessionToken,
            body
        )
        // "community" is required; messagesWarning is empty when the server sends none.
        return ConnectCommunityResult(
            community = parseCommunity(json.getJSONObject("community")),
            messagesWarning = json.optString("messages_warning", "")
        )
    }

    /**
     * The reply is discarded, but readJson still parses it, so it must be a JSON object or a
     * JSONException is thrown.
     */
    fun deleteCommunity(sessionToken: String, communityId: Long) {
        deleteJson("/api/communities/$communityId", sessionToken)
    }

    /**
     * Only the confirmation string is posted. The reply is ignored, so failure shows only as an
     * exception.
     */
    fun saveCallbackSettings(sessionToken: String, communityId: Long, callbackConfirmation: String) {
        postJson(
            "/api/communities/$communityId/callback-settings",
            sessionToken,
            JSONObject().put("callback_confirmation", callbackConfirmation)
        )
    }

    /**
     * platform and operator_id are fixed values; only the push token varies.
     */
    fun registerPushToken(sessionToken: String, fcmToken: String) {
        postJson(
            "/api/push/register",
            sessionToken,
            JSONObject()
                .put("platform", "android")
                .put("operator_id", "default")
                .put("token", fcmToken)
        )
    }

    /**
     * Posts an empty JSON object. authorize_url and state are required, and the returned state is
     * the key that communityOAuthStatus takes.
     */
    fun startCommunityOAuth(sessionToken: String, communityId: Long): CommunityOAuthStart {
        val json = postJson(
            "/api/communities/$communityId/oauth/start",
            sessionToken,
            JSONObject()
        )
        return CommunityOAuthStart(
            authorizeUrl = json.getString("authorize_url"),
            state = json.getString("state"),
            expiresAt = json.optString("expires_at", "")
        )
    }

    fun communityOAuthStatus(sessionToken: String, state: String): CommunityOAuthStatus {
        val encoded = URLEncoder.encode(state, "UTF-8")
        // The state is encoded and placed in the path segment, not in the query.
        val json = getJson("/api/community-oauth/$encoded/status", sessionToken)
        // A reply with no fields reads as status "pending", communityId 0 and community null. The
        // requested state is echoed back when the reply omits it.
        return CommunityOAuthStatus(
            status = json.optString("status", "pending"),
            state = json.optString("state", state),
            communityId = json.optLong("community_id", 0L),
            community = json.optJSONObject("community")?.let(::parseCommunity),
            error = json.optString("error", "")
        )
    }

    fun syncCommunity(sessionToken: String, communityId: Long) {
        postJson(
            "/api/communities/$communityId/vk/sync",
            sessionToken,
            JSONObject()
        )
    }

    fun loadConversations(sessionToken: String, communityId: Long, sync: Boolean): ConversationsResult {
        // Only a true sync adds ?sync=1; otherwise the path has no query.
        val query = if (sync) "?sync=1" else ""
        val json = getJson("/api/communities/$communityId/conversations$query", sessionToken)
        val items = json.optJSONArray("conversations") ?: JSONArray()
        val conversations = mutableListOf<Conversation>()
        // Each element must be a JSON object or getJSONObject throws. Missing fields default to 0
        // or an empty string.
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            conversations.add(
                Conversation(
                    peerId = item.optLong("peer_id", 0),
                    title = item.optString("title", ""),
                    avatarUrl = item.optString("avatar_url", ""),
                    lastMessageText = item.optString("last_message_text", ""),
                    lastMessageAt = item.optString("last_message_at", ""),
                    unreadCount = item.optInt("unread_count", 0),
                    lastMessageDirection = item.optString("last_message_direction", ""),
                    lastMessageDeliveryStatus = item.optString("last_message_delivery_status", "")
                )
            )
        }
        // A sync failure does not throw. The list is still returned, with sync_error holding the
        // server's text, or empty when there was none.
        return ConversationsResult(conversations, json.optString("sync_error", ""))
    }

    private fun getJson(path: String, token: String): JSONObject {
        val connection = open(path)
        connection.requestMethod = "GET"
        // Authenticated GET; readJson performs the request when it reads responseCode.
        connection.setRequestProperty("Authorization", "Bearer $token")
        return readJson(connection)
    }

    /**
     * Same as getJson but sends no Authorization header, for endpoints reachable without a
     * session.
     */
    private fun getPublicJson(path: String): JSONObject {
        val connection = open(path)
        connection.requestMethod = "GET"
        return readJson(connection)
    }

    private fun postJson(path: String, token: String?, body: JSONObject): JSONObject {
        val connection = open(path)
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        // The login calls pass null, so they go out without an Authorization header.
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // doOutput must be set before outputStream is requested. The writer is closed before
        // readJson asks for responseCode, so the whole body is sent first. No charset is given, so
        // the platform default encodes it.
        connection.doOutput = true
        OutputStreamWriter(connection.outputStream).use { writer ->
            writer.write(body.toString())
        }
        return readJson(connection)
    }

    /**
     * The parsed reply is returned, though deleteCommunity ignores it.
     */
    private fun deleteJson(path: String, token: String): JSONObject {
        val connection = open(path)
        connection.requestMethod = "DELETE"
        connection.setRequestProperty("Authorization", "Bearer $token")
        return readJson(connection)
    }

    private fun open(path: String): HttpURLConnection {
        val url = URL(baseUrl.trimEnd('/') + path)
        return (url.openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 seconds to connect and 20 seconds to read.
            connectTimeout = 15000
            readTimeout = 20000
        }
    }

    private fun readJson(connection: HttpURLConnection): JSONObject {
        // Reading responseCode sends the request and waits for the status line.
        val code = connection.responseCode
        // A non-2xx status makes inputStream throw, so the error body is read from errorStream
        // instead. errorStream is null when the error has no body.
        val stream = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?: throw IllegalStateException("Request failed")
        // The whole body is read into memory as UTF-8, and use closes the stream.
        val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        // A body that is not a JSON object throws JSONException here, before the status check. A
        // non-JSON error page therefore surfaces as JSONException, not as IllegalStateException.
        val json = JSONObject(text)
        // Non-2xx responses carry their description in error.message
        if (connection.responseCode !in 200..299) {
            // "Request failed" is used only when there is no error object. An error object without
            // a message gives an empty exception message, since optString has no fallback here.
            val message = json.optJSONObject("error")?.optString("message") ?: "Request failed"
            throw IllegalStateException(message)
        }
        return json
    }

    /**
     * Order is kept. The first element that is not an object, or that lacks community_id, throws
     * and stops the whole parse.
     */
    private fun parseCommunities(items: JSONArray): List<Community> {
        val communities = mutableListOf<Community>()
        for (i in 0 until items.length()) {
            communities.add(parseCommunity(items.getJSONObject(i)))
        }
        return communities
    }

    private fun parseCommunity(item: JSONObject): Community {
        // community_id is the only required field. name falls back to it, e.g. id 42 gives
        // "Community 42".
        val id = item.getLong("community_id")
        return Community(
            id = id,
            name = item.optString("name", "Community $id"),
            role = item.optString("role", ""),
            isConnected = item.optBoolean("is_connected", false),
            canConnect = item.optBoolean("can_connect", false),
            canReply = item.optBoolean("can_reply", false),
            unreadCount = item.optInt("unread_count", 0),
            photo100 = item.optString("photo_100", ""),
            photo200 = item.optString("photo_200", "")
        )
    }

    private fun parseBillingStatus(item: JSONObject): BillingStatus {
        // A missing "active" counts as true and a missing state as "not_started". daysLeft is null
        // when days_left is absent or JSON null; otherwise optInt reads it, giving 0 if it cannot
        // be parsed.
        return BillingStatus(
            active = item.optBoolean("active", true),
            state = item.optString("state", "not_started"),
            accessUntil = item.optString("access_until", ""),
            trialStartedAt = item.optString("trial_started_at", ""),
            trialEndsAt = item.optString("trial_ends_at", ""),
            paidUntil = item.optString("paid_until", ""),
            email = item.optString("email", ""),
            daysLeft = if (item.isNull("days_left")) null else item.optInt("days_left"),
            reminderStage = item.optString("reminder_stage", ""),
            paywallRequired = item.optBoolean("paywall_required", false),
            message = item.optString("message", "")
        )
    }

    /**
     * Each plan element must be a JSON object. Missing fields become an empty string or 0 instead
     * of failing.
     */
    private fun parseBillingPlans(items: JSONArray): List<BillingPlan> {
        val plans = mutableListOf<BillingPlan>()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            plans.add(
                BillingPlan(
                    code = item.optString("code", ""),
                    days = item.optInt("days", 0),
                    amountRub = item.optInt("amount_rub", 0),
                    title = item.optString("title", "")
                )
            )
        }
        return plans
    }
}
