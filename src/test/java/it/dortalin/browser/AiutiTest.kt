package it.dortalin.browser

import android.content.Context
import android.content.pm.PackageInfo
import android.net.TrafficStats
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

internal val contestotest: Context get() = ApplicationProvider.getApplicationContext()

// Le impostazioni si scrivono prima di ogni avvio, cosi' nessuna lista si scarica dagli host ufficiali.
internal fun impostazionitestfnz(modificafnz: DatiImpostazioni.() -> Unit = {}) {
    // With no lists selected and the last update set to now, nothing is expired at launch.
    val dati = DatiImpostazioni(listeFiltroSelezionate = mutableListOf(), ultimoAggiornamentoListeFiltro = System.currentTimeMillis())
    Impostazioni.scrivifnz(contestotest, dati.apply(modificafnz))
    // The cache is cleared so filters built by an earlier test are not reused.
    GestoreFiltri.invalidacachefnz()
}

internal fun avviafnz(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

// La WebView che la schermata mostra per la scheda attuale, dopo l'ultima ricomposizione.
internal fun ComposeTestRule.webviewfnz(scenario: ActivityScenario<MainActivity>): WebView {
    waitForIdle()
    var trovata: WebView? = null
    scenario.onActivity { trovata = cercawebviewfnz(it.window.decorView) }
    // This throws if no WebView is in the view tree.
    return trovata!!
}

/**
 * The search is depth-first and returns the first WebView found.
 */
private fun cercawebviewfnz(vista: View): WebView? = vista as? WebView
    ?: (vista as? ViewGroup)?.let { gruppo -> (0 until gruppo.childCount).firstNotNullOfOrNull { cercawebviewfnz(gruppo.getChildAt(it)) } }

/**
 * A request with no headers leaves `tiporisorsafnz` to decide by main frame or file extension
 * only.
 */
internal fun richiestafnz(url: String, principale: Boolean = false) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = principale
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

// Chiede al client della WebView, come farebbe Chromium, finche' i filtri caricati in background bloccano 'url'.
internal fun attendibloccofnz(webview: WebView, url: String): WebResourceResponse? {
    // It polls every 50 ms for up to 10 seconds, then returns null.
    val limite = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < limite) {
        shadowOf(webview).webViewClient.shouldInterceptRequest(webview, richiestafnz(url))?.let { return it }
        Thread.sleep(50)
    }
    return null
}

internal fun installaappfnz(pacchetto: String) =
    shadowOf(contestotest.packageManager).installPackage(PackageInfo().apply { packageName = pacchetto })

internal fun ComposeTestRule.menufnz(voce: String) {
    onNodeWithContentDescription("Menu").performClick()
    onNodeWithText(voce).performClick()
}

// La casella sulla stessa riga dell'etichetta 'testo'.
internal fun ComposeTestRule.casellafnz(testo: String): SemanticsNodeInteraction {
    val riga = onNodeWithText(testo).fetchSemanticsNode().boundsInRoot.center.y
    return onNode(isToggleable() and SemanticsMatcher("sulla riga di $testo") { abs(it.boundsInRoot.center.y - riga) < 1f })
}

/**
 * The 30 filler lines push the list past the minimum size; a bare rule line alone is discarded as
 * too short.
 */
internal fun listafnz(regola: String) = "! lista di prova\n$regola\n" + "! riga di riempimento oltre la dimensione minima\n".repeat(30)

// Server HTTP su questa macchina: serve i testi di 'file' per percorso, 404 per il resto, e conta le richieste.
internal class ServerLocale(file: Map<String, String>) {
    val richieste = ConcurrentHashMap<String, Int>()
    // Port 0 takes any free port; `indirizzo` reads the one actually bound.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { scambio ->
            richieste.merge(scambio.requestURI.path, 1, Int::plus)
            val corpo = file[scambio.requestURI.path]?.toByteArray()
            // A length of -1 tells `HttpServer` there is no body.
            scambio.sendResponseHeaders(if (corpo == null) 404 else 200, corpo?.size?.toLong() ?: -1)
            corpo?.let { scambio.responseBody.write(it) }
            scambio.close()
        }
        start()
    }
    val indirizzo = "http://127.0.0.1:${server.address.port}"
    fun fermafnz() = server.stop(0)
}

// Avvia il server di stubs/ e vi punta TestVelocita (proprieta' dortalin.host.testvelocita).
internal fun avviastubvelocitafnz(): Process {
    // This launches the single-file source with this JVM's java, passing port 0.
    val processo = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/ServerTestVelocita.java", "0")
        .redirectErrorStream(true).start()
    val righe = processo.inputStream.bufferedReader()
    // The stub prints "porta N" once bound. If its output ends first, `first` throws.
    val porta = generateSequence { righe.readLine() }.first { it.startsWith("porta ") }.removePrefix("porta ")
    System.setProperty("dortalin.host.testvelocita", "http://127.0.0.1:$porta")
    return processo
}

// Ricorda tutti gli script eseguiti nella WebView, non solo l'ultimo.
@Implements(WebView::class)
class OmbraWebView : ShadowWebView() {
    val script = mutableListOf<String>()
    @Implementation override fun evaluateJavascript(codice: String, risultato: ValueCallback<String>?) {
        script += codice
        // The call to super keeps `ShadowWebView`'s own record of the last script.
        super.evaluateJavascript(codice, risultato)
    }
}

// Sotto Robolectric le WebSettings non ricordano l'algorithmic darkening: questa ombra si'.
@Implements(WebSettings::class)
class OmbraImpostazioniWeb {
    private var scuro = false
    @Implementation fun setAlgorithmicDarkeningAllowed(consentito: Boolean) { scuro = consentito }
    @Implementation fun isAlgorithmicDarkeningAllowed() = scuro
}

// Sotto Robolectric i byte ricevuti per uid sono sempre UNSUPPORTED: qui li imposta il test.
@Implements(TrafficStats::class)
class OmbraTraffico {
    companion object {
        @Volatile var bytericevuti = 0L
        @JvmStatic @Implementation fun getUidRxBytes(uid: Int): Long = bytericevuti
    }
}
