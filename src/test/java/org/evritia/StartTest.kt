/*
 * Checks two starts. On first start, the welcome screen leads to profile setup, which refuses a
 * blank nickname and then saves the profile and the self device row. A later start opens home at
 * once. NATIVE graphics mode makes Robolectric draw real pixels, which the first test saves as a
 * screenshot.
 */
package org.evritia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {

    /** Also the README's start command: it saves the first screen as target/screenshots/start.png. */
    @Test
    fun firstStartWelcomesThenSavesProfileAndGoesHome() {
        val scenario = startApp(nickname = null)
        compose.onNodeWithText("Welcome to EvriTia").assertExists()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Sized from the laid-out decor view; createBitmap throws on a zero width or height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshots").mkdirs()
            // The quality of 100 is ignored for lossless PNG, and the path is relative to the
            // test's working directory.
            File("target/screenshots/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        compose.onNodeWithText("Set Up Profile").performClick()
        compose.onNodeWithText("Nickname").performTextInput("   ")
        compose.onNodeWithText("Save and Continue").assertIsNotEnabled()
        assertTrue(!a.identityManager.isProfileConfigured())

        // This adds to the spaces typed before, and the nickname saved below is Ana, so the blanks
        // are trimmed.
        compose.onNodeWithText("Nickname").performTextInput("Ana")
        compose.onNodeWithText("Save and Continue").performClick()
        awaitText("No conversations yet")
        assertTrue(a.identityManager.isProfileConfigured())
        val self = runBlocking { a.deviceRepository.observeSelfDevice().first() }!!
        assertEquals(listOf(a.identityManager.deviceId, a.identityManager.getPublicKeyBase64(), "Ana"),
            listOf(self.deviceId, self.publicKey, self.nickname))
    }

    @Test
    fun laterStartOpensHome() {
        startApp("Ana")
        compose.onNodeWithText("No conversations yet", substring = true).assertExists()
        compose.onNodeWithText("Ana").assertExists()
    }
}
