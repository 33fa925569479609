package org.evritia

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.evritia.data.local.EvriTiaDatabase
import org.evritia.di.AppContainer
import org.evritia.gateway.stub.GatewayStubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app as it starts (phone A, through MainActivity), further phones on the same Nearby medium
 * (each an AppContainer of its own Context), and the gateway stand-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: EvriTiaApp get() = ApplicationProvider.getApplicationContext()
    val a: AppContainer get() = app.container
    lateinit var gateway: GatewayStubServer
    private val phones = mutableListOf<AppContainer>()

    @Before
    fun freshState() {
        // The database singleton outlives each test's Application: start every test on a new one.
        dbInstance.set(null, null)
        gateway = GatewayStubServer().start()
        System.setProperty("evritia.gateway.url", gateway.url)
    }

    @After
    fun leaveMedium() {
        idle()
        (phones + a).forEach { it.transport.stopAll() }
        idle()
        gateway.stop()
    }

    /** Starts MainActivity, with a saved profile unless [nickname] is null. */
    fun startApp(nickname: String? = "Ana"): ActivityScenario<MainActivity> {
        if (nickname != null) runBlocking { a.deviceRepository.saveSelfProfile(nickname) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Another phone running the app, with its profile saved and its session started. */
    fun phone(nickname: String): AppContainer {
        val appDatabase = a.database
        dbInstance.set(null, null)
        val phone = AppContainer(PhoneContext(app, nickname))
        phone.database
        dbInstance.set(null, appDatabase)
        phone.relayEngine
        phone.messageRepository
        runBlocking { phone.deviceRepository.saveSelfProfile(nickname) }
        phone.transport.startAdvertising(nickname, phone.identityManager.deviceId)
        phone.transport.startDiscovery()
        phones += phone
        return phone
    }

    /** Starts this app's own Nearby session, as the Nearby screen does. */
    fun startSession() = a.transport.run {
        startAdvertising(a.identityManager.nickname, a.identityManager.deviceId)
        startDiscovery()
    }

    /** Starts the app as Ana with her session running, and links her to a new phone [nickname]. */
    fun startLinkedTo(nickname: String): AppContainer {
        startApp("Ana")
        startSession()
        return phone(nickname).also { link(a, it, nickname) }
    }

    /** [from] asks the phone it sees as [nickname] for a link, which that phone accepts. */
    fun link(from: AppContainer, to: AppContainer, nickname: String) {
        await { from.transport.peersFlow.value.any { it.nickname == nickname } }
        from.transport.requestConnection(from.transport.peersFlow.value.first { it.nickname == nickname })
        await { to.transport.incomingRequestsFlow.value.isNotEmpty() }
        to.transport.acceptConnection(to.transport.incomingRequestsFlow.value.first().endpointId)
        await { from.transport.peersFlow.value.any { it.nickname == nickname && it.isConnected } }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds, failing after five seconds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(10)
        }
    }

    fun awaitText(text: String) = compose.waitUntil(5000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the screen's list to the node with [text]. */
    fun scrollTo(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    }

    private class PhoneContext(base: Context, private val name: String) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(file: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("$name-$file", mode)
        override fun getDatabasePath(file: String): File = super.getDatabasePath("$name-$file")
    }

    private companion object {
        val dbInstance = EvriTiaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    }
}
