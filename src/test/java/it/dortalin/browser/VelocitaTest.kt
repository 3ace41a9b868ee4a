/*
 * Checks the live speed readout and the speed test. The speed-test cases run against the local
 * stub server started by avviastubvelocitafnz, which is destroyed in finally so that a failing
 * assertion does not leave it running.
 */
package it.dortalin.browser

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// Velocita' attuale e test di velocita' contro il server di stubs/.
@RunWith(RobolectricTestRunner::class)
class VelocitaTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    @Config(shadows = [OmbraTraffico::class])
    fun velocitaAttualeDaiByteRicevutiDallApp() {
        impostazionitestfnz()
        OmbraTraffico.bytericevuti = 1_000
        avviafnz().use {
            compose.onNodeWithText("0 KB/s · 0 B").assertExists()
            // Received bytes go from 1,000 to 5,001,000 while both the system clock and the
            // Compose clock advance one second, so a 5,00 MB total with a comma decimal is
            // expected.
            OmbraTraffico.bytericevuti = 5_001_000
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            compose.mainClock.advanceTimeBy(1_000)
            compose.onNodeWithText("MB/s · 5,00 MB", substring = true).assertExists()
        }
    }

    @Test
    fun testDiVelocitaDalMenuFinoAlRisultato() {
        val stub = avviastubvelocitafnz()
        try {
            impostazionitestfnz()
            avviafnz().use {
                compose.menufnz("Test velocita'")
                // The wait polls for up to 60 seconds until the completion text appears.
                compose.waitUntil(60_000) { compose.onAllNodesWithText("100% Completato", substring = true).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("Download: ", substring = true).assertExists()
            }
        } finally {
            stub.destroy()
        }
    }

    @Test
    fun fasiInOrdineEHostIrraggiungibileSenzaRisultato() {
        val stub = avviastubvelocitafnz()
        val percentuali = mutableListOf<Int>()
        val test = TestVelocita()
        try {
            assertTrue(test.eseguifnz { percentuali += it.percentuale } > 0.0)
        } finally {
            stub.destroy()
        }
        // Progress values must arrive in non-decreasing order and must include 15, 55, 95 and 100.
        assertEquals(percentuali.sorted(), percentuali)
        assertTrue(percentuali.containsAll(listOf(15, 55, 95, 100)))
        // After a run, the progress field is back to null.
        assertNull(test.gloprogressotest)
        // Binding port 0 and then closing the socket gives a local port with nothing listening, so
        // connections to it fail.
        val chiusa = ServerSocket(0).use { it.localPort }
        // The system property redirects the test host, and with no server there eseguifnz returns
        // 0.0 and leaves no progress behind.
        System.setProperty("dortalin.host.testvelocita", "http://127.0.0.1:$chiusa")
        val irraggiungibile = TestVelocita()
        assertEquals(0.0, irraggiungibile.eseguifnz {}, 0.0)
        assertNull(irraggiungibile.gloprogressotest)
    }
}
