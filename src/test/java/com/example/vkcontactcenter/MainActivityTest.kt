package com.example.vkcontactcenter

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import backend.Backend
import com.google.firebase.messaging.FirebaseMessaging
import com.vk.id.VKID
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val base by lazy { RuntimeEnvironment.getApplication().getString(R.string.api_base_url) }
    private val backend by lazy { Backend(base) }
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val screen get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val status get() = (screen.getChildAt(0) as TextView).text.toString()
    private val list get() = screen.getChildAt(4) as ListView
    private val rows get() = List(list.adapter.count) { list.adapter.getItem(it).toString() }
    private val notifications get() = activity.getSystemService(NotificationManager::class.java)!!

    @Before
    fun startBackend() = backend.start()

    @After
    fun stop() {
        if (::controller.isInitialized) controller.destroy()
        backend.stop()
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(activity).nextStartedActivity // the notification permission request
    }

    private fun <T : Any> await(value: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun dialog(): AlertDialog = await { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }

    private fun awaitRow(row: String) = await { rows.takeIf { row in it } }

    private fun awaitStatus(text: String) = await { status.takeIf { it == text } }

    private fun saveText(text: String) {
        val dialog = dialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun communityAction(row: Int, action: Int) {
        list.performItemClick(null, row, 0)
        shadowOf(dialog()).clickOnItem(action)
    }

    private fun openedLink() = await { shadowOf(activity).nextStartedActivity }.dataString

    private fun post(path: String, body: String): String {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    private fun signIn() {
        start()
        screen.getChildAt(1).performClick()
        await { activity.sessionToken.ifBlank { null } }
    }

    private fun signInAndPay(beforePaying: (ViewGroup) -> Unit = {}) {
        signIn()
        val plans = await { (shadowOf(dialog()).view as ViewGroup).takeIf { it.childCount == 3 } }
        beforePaying(plans)
        (plans.getChildAt(0) as EditText).setText("manager@example.com")
        plans.getChildAt(1).performClick()
        backend.markPaid(openedLink()!!.substringAfterLast('/').toLong())
        controller.pause().resume()
        await { rows.ifEmpty { null } }
    }

    @Test
    fun appStartCreatesMessagesChannelAndInitialisesVkId() {
        start()
        assertNotNull(notifications.getNotificationChannel(NotificationChannels.MESSAGES))
        assertNotNull(VKID.instance)
        assertEquals("Войти через VK ID", (screen.getChildAt(1) as TextView).text)
    }

    @Test
    fun newerVersionOffersUpdateThatCanWait() {
        backend.version.put("version_code", 2).put("apk_url", "$base/app.apk")
        start()
        val dialog = dialog()
        assertTrue(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("$base/app.apk", openedLink())
    }

    @Test
    fun requiredUpdateCannotBeDismissed() {
        backend.version.put("version_code", 5)
        start()
        val dialog = dialog()
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("$base/app", openedLink())
        assertTrue(dialog.isShowing)
    }

    @Test
    fun signInWithVkIdMeetsPaywallWithoutCommunities() {
        signIn()
        assertEquals("Подписка", shadowOf(dialog()).title)
        assertEquals(emptyList<String>(), rows)
    }

    @Test
    fun signInRegistersPushToken() {
        signIn()
        var token = ""
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        assertEquals(token, await { backend.pushToken(activity.sessionToken) })
    }

    @Test
    fun paidSubscriptionShowsCommunityList() {
        signInAndPay()
        assertEquals(listOf("Кофейня на углу · администратор · нужно подключить", "Книжный клуб · редактор · нужно подключить"), rows)
    }

    @Test
    fun serverErrorsReachStatusLine() {
        signInAndPay { plans ->
            plans.getChildAt(1).performClick()
            awaitStatus("Неверный email")
        }
        (screen.getChildAt(2) as EditText).setText("vk.com/nobody_here")
        screen.getChildAt(3).performClick()
        awaitStatus("Сообщество не найдено")
    }

    @Test
    fun communityAddedByHandIsConnectedByKey() {
        signInAndPay()
        (screen.getChildAt(2) as EditText).setText("https://vk.com/city_news")
        screen.getChildAt(3).performClick()
        saveText("community-key")
        awaitRow("Городские новости · участник · подключено")
    }

    @Test
    fun failedSyncKeepsConnectionAndSaysWhy() {
        signInAndPay()
        communityAction(1, 0)
        saveText("community-key")
        awaitRow("Книжный клуб · редактор · подключено")
        assertEquals("В сообществе выключены сообщения, ВКонтакте их не отдаёт", status)
    }

    @Test
    fun connectThroughVkOAuthReloadsList() {
        signInAndPay()
        communityAction(0, 1)
        URL(openedLink()).readText()
        awaitRow("Кофейня на углу · администратор · подключено")
    }

    @Test
    fun callbackConfirmationIsSaved() {
        signInAndPay()
        communityAction(0, 2)
        saveText("a1b2c3")
        awaitStatus("Код подтверждения сохранён")
        assertEquals("a1b2c3", post("/api/vk/callback", """{"type":"confirmation","group_id":101}"""))
    }

    @Test
    fun deletedCommunityLeavesList() {
        signInAndPay()
        communityAction(0, 3)
        await { rows.takeIf { it.size == 1 } }
        assertEquals("Сообщество Кофейня на углу удалено", status)
    }

    @Test
    fun communityActionsShowAvatar() {
        signInAndPay()
        list.performItemClick(null, 0, 0)
        await { dialog().findViewById<ImageView>(android.R.id.icon)!!.drawable as? BitmapDrawable }
    }

    @Test
    fun newIncomingMessageIsNotified() {
        signInAndPay()
        communityAction(0, 0)
        saveText("community-key")
        awaitRow("Кофейня на углу · администратор · подключено")
        post(
            "/api/vk/callback",
            """{"type":"message_new","group_id":101,"object":{"message":{"from_id":7,"peer_id":7,"text":"Здравствуйте","date":1700000000}}}"""
        )
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        val posted = await { shadowOf(notifications).allNotifications.firstOrNull() }
        assertEquals(NotificationChannels.MESSAGES, posted.channelId)
        assertEquals("Кофейня на углу: Пользователь 7", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Здравствуйте", posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun messageIsNotifiedOnceAndOnlyWhenIncomingUnread() {
        start()
        val community = Community(101, "Кофейня на углу", "administrator", true, true, true)
        val conversation = Conversation(7, "Пользователь 7", "", "Привет", "1700000000", 1, "in", "delivered")
        for (seen in listOf(conversation.copy(lastMessageDirection = "out"), conversation.copy(unreadCount = 0), conversation)) {
            activity.inspectConversationForNotification(community, seen)
        }
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        notifications.cancelAll()
        activity.inspectConversationForNotification(community, conversation)
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        activity.inspectConversationForNotification(community, conversation.copy(lastMessageAt = "1700000060"))
        assertEquals(1, shadowOf(notifications).allNotifications.size)
    }

    @Test
    fun loginWithVkTokenAndOAuthCodeGiveSessions() {
        val api = ContactCenterApi(base)
        assertTrue(api.loginWithVkToken("vk-access-token").token.isNotBlank())
        assertTrue(api.loginWithVkOAuthCode("vk-oauth-code").token.isNotBlank())
    }
}
