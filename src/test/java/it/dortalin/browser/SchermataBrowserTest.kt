/*
 * Exercises the main screen end to end through MainActivity: launch, opening and closing tabs,
 * choosing a profile, entering an address and restoring tabs. Each test checks the visible Compose
 * nodes and then the tabs persisted by GestoreSchede, read back through schedesalvatefnz. It also
 * checks the shadowed WebView's last loaded URL and its destroy flag.
 */
package it.dortalin.browser

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Avvio, schede, profili, navigazione e chiusura, attraverso MainActivity.
@RunWith(RobolectricTestRunner::class)
class SchermataBrowserTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Reads the stored tab list fresh on each call, so every assertion sees what the activity has
     * written up to that point.
     */
    private fun schedesalvatefnz() = GestoreSchede.leggischedefnz(contestotest)

    @Test
    fun avvioMostraLaSchermataCaricaIFiltriEInstallaIlGestoreDegliErrori() {
        impostazionitestfnz()
        avviafnz().use { scenario ->
            compose.onNodeWithText("DortaLin Browser 1.0.0").assertExists()
            // The default uncaught-exception handler must be a class of the application, and
            // startsWith also accepts its nested and anonymous classes.
            assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(DortaLinApplication::class.java.name))
            // I filtri di base del pacchetto si caricano in background.
            assertNotNull(attendibloccofnz(compose.webviewfnz(scenario), "https://ad.doubleclick.net/pixel"))
            // After launch, exactly one tab is saved.
            assertEquals(1, schedesalvatefnz().size)
        }
    }

    @Test
    fun piuApreUnaSchedaEChiudiLaChiudeDistruggendoLaSuaWebView() {
        impostazionitestfnz()
        avviafnz().use { scenario ->
            compose.onNodeWithText("+").performClick()
            // With the default new-tab behaviour, + opens a tab on the base profile, the same as
            // the first tab.
            assertEquals(listOf("base", "base"), schedesalvatefnz().map { it.profiloId })
            val webviewnuova = compose.webviewfnz(scenario)
            // Index 1 picks the close button of the second tab, the one just opened, and closing
            // it must destroy that tab's WebView.
            compose.onAllNodesWithContentDescription("Chiudi Nuova scheda")[1].performClick()
            assertEquals(1, schedesalvatefnz().size)
            assertTrue(shadowOf(webviewnuova).wasDestroyCalled())
        }
    }

    @Test
    fun chiediSempreFaScegliereIlProfiloDellaNuovaScheda() {
        // A second profile together with chiedisempre makes + show a profile picker instead of
        // opening a tab straight away.
        impostazionitestfnz { comportamentoNuovaScheda = "chiedisempre"; profili.add(Profilo("lavoro", "Lavoro", 0xFFFFB300)) }
        avviafnz().use {
            compose.onNodeWithText("+").performClick()
            compose.onNodeWithText("Lavoro").performClick()
            assertEquals(listOf("base", "lavoro"), schedesalvatefnz().map { it.profiloId })
        }
    }

    @Test
    fun indirizzoCaricatoNellaWebViewELaSchedaSegueLaPagina() {
        impostazionitestfnz()
        avviafnz().use { scenario ->
            compose.onNode(hasSetTextAction()).performTextInput("esempio.it")
            compose.onNodeWithText("Vai").performClick()
            val webview = compose.webviewfnz(scenario)
            assertEquals("https://esempio.it", shadowOf(webview).lastLoadedUrl)
            assertEquals("https://esempio.it", schedesalvatefnz().single().url)
            shadowOf(webview).webViewClient.onPageStarted(webview, "https://www.esempio.it/", null)
            shadowOf(webview).webChromeClient.onReceivedTitle(webview, "Esempio")
            compose.onNodeWithText("Esempio").assertExists()
            assertEquals(Scheda(schedesalvatefnz().single().id, "https://www.esempio.it/", "Esempio", "base"), schedesalvatefnz().single())
        }
    }

    @Test
    fun schedeRipristinateAllAvvioERiscritteAllaChiusura() {
        impostazionitestfnz()
        val salvate = mutableListOf(Scheda("a", "https://uno.it/", "Uno", "base"), Scheda("b", "https://due.it/", "Due", "base"))
        GestoreSchede.scrivischedefnz(contestotest, salvate)
        val scenario = avviafnz()
        // Tabs written before launch are restored: the strip shows Due, while the WebView has
        // loaded the first tab's URL.
        compose.onNodeWithText("Due").assertExists()
        val webview = compose.webviewfnz(scenario)
        assertEquals("https://uno.it/", shadowOf(webview).lastLoadedUrl)
        // Closing the scenario destroys the WebView and writes back the same list unchanged.
        scenario.close()
        assertTrue(shadowOf(webview).wasDestroyCalled())
        assertEquals(salvate, schedesalvatefnz())
    }
}
