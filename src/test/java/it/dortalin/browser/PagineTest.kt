/*
 * Drives the tab WebView under Robolectric, with shadow WebView and settings classes, by calling
 * its client and download listener directly as the browser engine would. Each test first stores
 * settings with impostazionitestfnz and may add custom filter lines. It then launches the activity
 * and reads back the effects: intercepted responses, scripts recorded by the shadow, WebView
 * settings, DownloadManager requests and started activities.
 */
package it.dortalin.browser

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

// Lavori delle pagine nella WebView della scheda, chiamando il client e il listener come Chromium.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp", shadows = [OmbraWebView::class, OmbraImpostazioniWeb::class])
class PagineTest {
    /**
     * An empty rule launches nothing: the activity comes from avviafnz, and the rule only finds
     * and drives its Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns the scripts recorded by the OmbraWebView shadow, which the assertions search for
     * injected CSS and JavaScript.
     */
    private fun scriptfnz(webview: WebView) = Shadow.extract<OmbraWebView>(webview).script

    /**
     * Each line is added as a custom filter through GestoreFiltri on the test context before the
     * activity starts.
     */
    private fun filtrifnz(vararg righe: String) = righe.forEach { GestoreFiltri.aggiungifiltropersonalizzatofnz(contestotest, it) }

    @Test
    fun richiesteBloccateConRispostaVuotaTranneLeEccezioni() {
        impostazionitestfnz()
        filtrifnz("||annunci.example^", "@@||annunci.example/ammesso.js")
        avviafnz().use { scenario ->
            val webview = compose.webviewfnz(scenario)
            val client = shadowOf(webview).webViewClient
            client.onPageStarted(webview, "https://sito.example/", null)
            // A blocked request gets an empty response, so the first read() is already end of
            // stream and returns -1.
            assertEquals(-1, attendibloccofnz(webview, "https://annunci.example/banner.js")!!.data.read())
            // The main-frame request for the page itself passes, because null lets the WebView
            // load it, and the @@ exception lets ammesso.js through despite the ||annunci.example^
            // block.
            assertNull(client.shouldInterceptRequest(webview, richiestafnz("https://sito.example/", principale = true)))
            assertNull(client.shouldInterceptRequest(webview, richiestafnz("https://annunci.example/ammesso.js")))
        }
    }

    @Test
    fun selettoriCosmeticiNascostiAFinePagina() {
        impostazionitestfnz()
        filtrifnz("sito.example##.pubblicita")
        avviafnz().use { scenario ->
            val webview = compose.webviewfnz(scenario)
            // Waiting for a bundled-filter block shows that filtering is active before the
            // page-finished callback runs.
            attendibloccofnz(webview, "https://ad.doubleclick.net/")
            shadowOf(webview).webViewClient.onPageFinished(webview, "https://www.sito.example/articolo")
            assertTrue(scriptfnz(webview).any { it.contains(".pubblicita{display:none !important}") })
        }
    }

    @Test
    fun gestoreDelConsensoIniettatoConLImpostazione() {
        impostazionitestfnz { consensoCookieAutomatico = false }
        avviafnz().use { scenario ->
            val webview = compose.webviewfnz(scenario)
            shadowOf(webview).webViewClient.onPageFinished(webview, "https://altro.example/")
            // single also asserts that the consent script was injected exactly once.
            val script = scriptfnz(webview).single { it.contains("chrome.storage.local.get([\"consensocookieautomatico\"]") }
            assertTrue(script.contains("consensocookieautomatico: false"))
        }
    }

    @Test
    fun pagineScureSeguonoLImpostazione() {
        impostazionitestfnz { modalitaScuraPagine = false }
        avviafnz().use { scenario ->
            val webview = compose.webviewfnz(scenario)
            assertFalse(webview.settings.isAlgorithmicDarkeningAllowed)
            compose.menufnz("Impostazioni")
            // Ticking the box in the settings dialog must reach the existing WebView's settings
            // once the dialog is closed.
            compose.casellafnz("Modalita' scura per le pagine web").performClick()
            compose.onNodeWithText("Chiudi").performClick()
            assertTrue(webview.settings.isAlgorithmicDarkeningAllowed)
        }
    }

    @Test
    fun downloadAlDownloadManagerOAllAppEsternaInstallata() {
        impostazionitestfnz()
        avviafnz().use { scenario ->
            val listener = shadowOf(compose.webviewfnz(scenario)).downloadListener
            listener.onDownloadStart("https://file.example/doc.pdf", "UA", "attachment", "application/pdf", 10)
            val gestore = shadowOf(contestotest.getSystemService(DownloadManager::class.java))
            // The first download goes to DownloadManager as one request.
            assertEquals(1, gestore.requestCount)
            // %2F is an encoded slash, so the saved name keeps only the part after it: 2024.pdf in
            // the public Downloads folder.
            listener.onDownloadStart("https://file.example/rapporti%2F2024.pdf", "UA", "attachment", "application/pdf", 10)
            val scaricati = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            assertEquals(File(scaricati, "2024.pdf").path, shadowOf(gestore.getRequest(1)).destination.path)
            // Once the external download app is installed, the same download starts an activity in
            // that package, and the request count stays at 2.
            installaappfnz("it.dortalin.nasosandownload")
            listener.onDownloadStart("https://file.example/doc.pdf", "UA", "attachment", "application/pdf", 10)
            scenario.onActivity { assertEquals("it.dortalin.nasosandownload", shadowOf(it).nextStartedActivity.`package`) }
            assertEquals(2, gestore.requestCount)
        }
    }

    @Test
    fun linkSocialAllAppInstallataGliAltriSiCaricano() {
        impostazionitestfnz()
        avviafnz().use { scenario ->
            val webview = compose.webviewfnz(scenario)
            val client = shadowOf(webview).webViewClient
            val post = "https://www.instagram.com/p/Abc123/"
            // Without the social app installed, the post link loads in the WebView and is not
            // overridden.
            assertFalse(client.shouldOverrideUrlLoading(webview, richiestafnz(post)))
            installaappfnz("it.dortalin.scaricasocial")
            assertFalse(client.shouldOverrideUrlLoading(webview, richiestafnz("https://esempio.it/pagina")))
            // After the install, only the post link is handed to the app, passed as EXTRA_TEXT,
            // while an ordinary link still loads.
            assertTrue(client.shouldOverrideUrlLoading(webview, richiestafnz(post)))
            scenario.onActivity { assertEquals(post, shadowOf(it).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)) }
        }
    }
}
