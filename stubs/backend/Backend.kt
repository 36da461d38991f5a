// Stand-in for the contact-center backend (can't be had here); used by the tests and the app's start.
package backend

import com.sun.net.httpserver.*
import java.io.File
import java.net.*
import java.time.*
import java.util.UUID
import org.json.*

private const val UNPAID = "Нужна подписка"

private class Fail(val code: Int, message: String = "Не найдено") : Exception(message)
private class User(val communities: MutableMap<Long, Boolean>) {
    var paidUntil: LocalDate? = null
    var email = ""
    var pushToken: String? = null
    fun until() = paidUntil?.takeIf { !it.isBefore(LocalDate.now()) }

    fun billing(): JSONObject {
        val until = until()
        val paid = until != null
        val end = until?.toString().orEmpty()
        return obj(
            "active" to paid, "state" to if (paid) "paid" else "unpaid", "access_until" to end, "paid_until" to end,
            "trial_started_at" to "", "trial_ends_at" to "", "reminder_stage" to "", "email" to email,
            "days_left" to until?.let { it.toEpochDay() - LocalDate.now().toEpochDay() }, "paywall_required" to !paid,
            "message" to if (paid) "Оплачено до $end" else UNPAID,
        )
    }
}

private fun obj(vararg fields: Pair<String, Any?>) = JSONObject(mapOf(*fields))
private fun ok() = obj("ok" to true)
private fun JSONArray.list() = List(length()) { getJSONObject(it) }
private fun JSONObject.need(key: String) = optString(key).ifBlank { throw Fail(400, "Пустое поле $key") }

class Backend(private val baseUrl: String) {
    private val seed = JSONObject(File("stubs/backend/seed.json").readText().replace("{base}", baseUrl))
    val version: JSONObject = seed.getJSONObject("version")
    private val plans = seed.getJSONArray("plans").list()
    private val seeded = seed.getJSONArray("communities").list()
    private val users = mutableMapOf<String, User>()
    private val orders = mutableListOf<Pair<User, Long>>()
    private val flows = mutableMapOf<String, Triple<User, Long, Boolean>>() // OAuth state -> user, community, authorized
    private val confirmations = mutableMapOf<Long, String>()
    private val inbox = mutableMapOf<Long, MutableMap<Long, JSONObject>>() // community -> peer -> conversation
    private val server = HttpServer.create().apply { createContext("/", ::handle) }

    fun start() {
        server.bind(URI(baseUrl).let { InetSocketAddress(it.host, it.port) }, 0)
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized fun markPaid(orderId: Long) {
        val (user, days) = orders[orderId.toInt() - 1]
        user.paidUntil = LocalDate.now().plusDays(days)
    }

    @Synchronized fun pushToken(sessionToken: String) = users[sessionToken]?.pushToken

    @Synchronized private fun handle(ex: HttpExchange) {
        val (code, out) = try { 200 to route(ex) } catch (e: Exception) {
            val fail = e as? Fail ?: Fail(400, "Неверный запрос")
            fail.code to obj("error" to obj("message" to fail.message))
        }
        val bytes = out as? ByteArray ?: "$out".toByteArray()
        val type = when {
            out is ByteArray -> "image/png"
            out !is String -> "application/json"
            out.startsWith("<") -> "text/html; charset=utf-8"
            else -> "text/plain"
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Any {
        val path = ex.requestURI.path
        val query = ex.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        val body = JSONObject(ex.requestBody.reader().readText().ifBlank { "{}" })
        val segment = path.split("/").getOrElse(3) { "" }
        val id = segment.toLongOrNull() ?: 0L
        val communityPath = "/api/communities/*"
        val user by lazy {
            users[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw Fail(401, "Войдите заново")
        }
        if (path.matches(Regex("/api/(me|vk/resolve|communit).*")) && user.until() == null) throw Fail(402, UNPAID)
        return when (ex.requestMethod + " " + path.replace(Regex("^(/api/communit[\\w-]+|/pay)/[^/]+"), "$1/*")) {
            "GET /avatar.png" -> File("stubs/backend/avatar.png").readBytes()
            "GET /pay/*" -> "<p>Оплата здесь не принимается.</p>"
            "GET /oauth/authorize" -> {
                val flow = flows[query["state"]] ?: throw Fail(404)
                flow.first.communities[flow.second] = true
                flows[query["state"]!!] = flow.copy(third = true)
                "<p>Сообщество подключено.</p>"
            }
            "POST /api/vk/callback" -> when (body["type"]) {
                "confirmation" -> confirmations[body.optLong("group_id")] ?: throw Fail(404)
                "message_new" -> "ok".also { receive(body) }
                else -> "ok"
            }
            "GET /api/app/version" -> version
            "POST /api/auth/vk-code" -> login(body, "code", "device_id", "code_verifier", "state")
            "POST /api/auth/vk-token" -> login(body, "access_token")
            "POST /api/auth/vk-oauth-code" -> login(body, "code")
            "GET /api/billing/status" -> obj("billing" to user.billing(), "plans" to plans)
            "POST /api/billing/orders" -> {
                val plan = plans.find { it["code"] == body.optString("plan_code") } ?: throw Fail(400, "Неизвестный тариф")
                user.email = body.optString("email").trim().takeIf { '@' in it } ?: throw Fail(400, "Неверный email")
                orders += user to plan.getLong("days")
                val order = JSONObject(plan, arrayOf("days", "amount_rub")).put("id", orders.size).put("plan_code", plan["code"])
                obj("order" to order.put("status", "pending"), "payment_url" to "$baseUrl/pay/${orders.size}")
            }
            "POST /api/push/register" -> ok().also { user.pushToken = body.need("token") }
            "GET /api/me/communities" -> obj("communities" to user.communities.keys.map { view(user, it) })
            "GET /api/vk/resolve-community" -> {
                val value = query["value"].orEmpty().substringAfterLast("vk.com/").lowercase()
                val number = value.removePrefix("club").removePrefix("public").toLongOrNull()
                val found = seedOf(number ?: seeded.find { it["screen_name"] == value }?.getLong("community_id"))
                JSONObject(found, arrayOf("community_id", "screen_name", "type"))
            }
            "POST $communityPath/connect" -> {
                seedOf(id)
                body.need("community_token")
                user.communities[id] = true
                obj("community" to view(user, id), "messages_warning" to syncError(user, id).orEmpty())
            }
            "POST $communityPath/vk/sync" -> ok().also { syncError(user, id)?.let { throw Fail(400, it) } }
            "DELETE $communityPath" -> ok().also { user.communities.remove(id) ?: throw Fail(404) }
            "POST $communityPath/callback-settings" -> ok().also { confirmations[id] = body.need("callback_confirmation") }
            "GET $communityPath/conversations" -> obj(
                "conversations" to inbox[id]?.values.orEmpty(),
                "sync_error" to if (query["sync"] == "1") syncError(user, id).orEmpty() else "",
            )
            "POST $communityPath/oauth/start" -> {
                seedOf(id)
                val state = "${UUID.randomUUID()}"
                flows[state] = Triple(user, id, false)
                obj(
                    "authorize_url" to "$baseUrl/oauth/authorize?state=$state", "state" to state,
                    "expires_at" to "${Instant.now().plusSeconds(600)}",
                )
            }
            "GET /api/community-oauth/*/status" -> {
                val (_, community, done) = flows[segment] ?: throw Fail(404)
                if (!done) obj("status" to "pending", "state" to segment)
                else obj("status" to "connected", "state" to segment, "community_id" to community, "community" to view(user, community))
            }
            else -> throw Fail(404)
        }
    }

    private fun login(body: JSONObject, vararg fields: String): JSONObject {
        fields.forEach { body.need(it) }
        val token = "${UUID.randomUUID()}"
        users[token] = User(seeded.filter { it["role"] != "" }.associateTo(LinkedHashMap()) { it.getLong("community_id") to false })
        return obj("token" to token, "communities" to JSONArray())
    }

    private fun seedOf(id: Long?) = seeded.find { it.getLong("community_id") == id } ?: throw Fail(404, "Сообщество не найдено")

    private fun view(user: User, id: Long): JSONObject {
        val connected = user.communities[id] == true
        return JSONObject(seedOf(id), arrayOf("community_id", "name", "role", "photo_100", "photo_200"))
            .put("is_connected", connected).put("can_connect", true).put("can_reply", connected)
            .put("unread_count", inbox[id]?.values?.sumOf { it.getInt("unread_count") } ?: 0)
    }

    private fun syncError(user: User, id: Long) = when {
        user.communities[id] != true -> "Сообщество не подключено"
        !seedOf(id).getBoolean("messages_enabled") -> "В сообществе выключены сообщения, ВКонтакте их не отдаёт"
        else -> null
    }

    private fun receive(body: JSONObject) {
        val message = body.getJSONObject("object").getJSONObject("message")
        val peer = message.getLong("peer_id")
        val chat = inbox.getOrPut(body.getLong("group_id")) { LinkedHashMap() }.getOrPut(peer) {
            obj("peer_id" to peer, "title" to "Пользователь $peer", "avatar_url" to "$baseUrl/avatar.png")
        }
        chat.put("last_message_text", message.optString("text")).put("last_message_at", "${message.optLong("date")}")
            .put("last_message_direction", "in").put("last_message_delivery_status", "delivered")
            .put("unread_count", chat.optInt("unread_count") + 1)
    }
}
