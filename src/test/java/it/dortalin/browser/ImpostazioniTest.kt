/*
 * Each test first writes settings with impostazionitestfnz. It then drives the screen through the
 * menu with the Compose rule, or calls GestoreFiltriPubblici directly against a ServerLocale on
 * 127.0.0.1. Blocking is checked with attendibloccofnz, which polls the WebView's client until
 * filters loaded in the background block the URL. Saved results are read back from the config file
 * and the cached list files.
 */
package it.dortalin.browser

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Impostazioni, liste pubbliche e filtri personalizzati, dal menu della schermata e nelle loro regole.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class ImpostazioniTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val filecfg get() = File(Identita.cartellaConfigurazionefnz(contestotest), "cfg_DortaLinBrowser.json")
    private fun listaincachefnz(id: String) = File(File(contestotest.filesDir, "filtri"), "$id.txt")

    @Test
    fun impostazioniDelDialogoSalvateEInVigore() {
        impostazionitestfnz()
        avviafnz().use {
            compose.menufnz("Impostazioni")
            compose.casellafnz("Chiedi sempre il profilo anche con \"+\"").performClick()
            compose.onNodeWithText("Chiudi").performClick()
            // The choice must reach the config file before "+" is pressed, and "+" must then open
            // the profile dialog rather than a tab.
            assertEquals("chiedisempre", JSONObject(filecfg.readText()).getString("comportamentoNuovaScheda"))
            compose.onNodeWithText("+").performClick()
            compose.onNodeWithText("Profilo della nuova scheda").assertExists()
        }
    }

    @Test
    fun aggiornaScaricaLeListeDalSitoDiRipiegoEBloccaDallaPaginaSeguente() {
        // Only easylist is served, so EasyPrivacy gets a 404 and the update reports one of two
        // lists.
        val server = ServerLocale(mapOf("/easylist.txt" to listafnz("||pubblicita.example^")))
        impostazionitestfnz { sitoRipiegoListeFiltro = server.indirizzo + "/" }
        try {
            avviafnz().use { scenario ->
                compose.menufnz("Impostazioni")
                // The settings written by impostazionitestfnz select no lists, so these clicks
                // select both.
                compose.casellafnz("EasyList (pubblicita' generali)").performClick()
                compose.casellafnz("EasyPrivacy (tracciamento)").performClick()
                compose.onNodeWithText("Aggiorna").performClick()
                compose.waitUntil(30_000) { compose.onAllNodesWithText("Aggiornate 1 di 2.").fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("Chiudi").performClick()
                assertNotNull(attendibloccofnz(compose.webviewfnz(scenario), "https://pubblicita.example/a.js"))
            }
        } finally {
            server.fermafnz()
        }
    }

    @Test
    fun rigaPersonalizzataDalMenuBloccaDalCaricamentoSeguente() {
        impostazionitestfnz()
        avviafnz().use { scenario ->
            val webview = compose.webviewfnz(scenario)
            // Waits until the default filters block a known host, so filters are loaded before the
            // custom line is added.
            attendibloccofnz(webview, "https://ad.doubleclick.net/")
            compose.menufnz("Filtro personalizzato")
            compose.onNodeWithText("Aggiungi").performClick()
            // Adding with an empty field must not create the custom filter file.
            assertFalse(File(Identita.cartellaConfigurazionefnz(contestotest), "filtri_personalizzati.txt").exists())
            compose.menufnz("Filtro personalizzato")
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("||traccia.example^")
            compose.onNodeWithText("Aggiungi").performClick()
            // The same WebView, with no reload, must block the new host once the line is added.
            assertNotNull(attendibloccofnz(webview, "https://traccia.example/p.gif"))
        }
    }

    @Test
    fun allAvvioSiScaricanoLeListeMancantiEDopo24OreTutte() {
        val server = ServerLocale(mapOf("/easylist.txt" to listafnz("||nuova.example^"), "/easyprivacy.txt" to listafnz("||privacy.example^")))
        try {
            impostazionitestfnz { listeFiltroSelezionate = mutableListOf("easylist", "easyprivacy"); sitoRipiegoListeFiltro = server.indirizzo }
            listaincachefnz("easylist").apply { parentFile!!.mkdirs() }.writeText(listafnz("||vecchia.example^"))
            // The first check downloads only the list missing from the cache, easyprivacy, and
            // leaves the cached easylist as it was.
            GestoreFiltriPubblici.verificaEAggiornaSeScadutofnz(contestotest)
            assertTrue(listaincachefnz("easylist").readText().contains("vecchia.example"))
            assertTrue(listaincachefnz("easyprivacy").readText().contains("privacy.example"))
            // Moves the last update 25 hours back, past the 24-hour limit, so the next check
            // downloads every selected list.
            Impostazioni.leggifnz(contestotest).ultimoAggiornamentoListeFiltro -= 25L * 60 * 60 * 1000
            GestoreFiltriPubblici.verificaEAggiornaSeScadutofnz(contestotest)
            assertTrue(listaincachefnz("easylist").readText().contains("nuova.example"))
        } finally {
            server.fermafnz()
        }
    }

    @Test
    fun listaTroppoCortaScartataE404SenzaNuoviTentativi() {
        val server = ServerLocale(mapOf("/easylist.txt" to "||corta.example^\n"))
        try {
            impostazionitestfnz { sitoRipiegoListeFiltro = server.indirizzo }
            listaincachefnz("easylist").apply { parentFile!!.mkdirs() }.writeText(listafnz("||vecchia.example^"))
            // The one-line body is shorter than the padding listafnz adds, so it is rejected and
            // the cached list kept. The easyprivacy path gets a 404, so zero lists are updated.
            assertEquals(0, GestoreFiltriPubblici.aggiornaListeSelezionatefnz(contestotest, listOf("easylist", "easyprivacy")))
            assertTrue(listaincachefnz("easylist").readText().contains("vecchia.example"))
            // Each path is requested exactly once, with no retry after a rejection or a 404.
            assertEquals(mapOf("/easylist.txt" to 1, "/easyprivacy.txt" to 1), server.richieste.toMap())
        } finally {
            server.fermafnz()
        }
    }

    @Test
    fun impostazioniRiletteDalFileOPredefiniteSeIlFileERotto() {
        // Clearing glocache through reflection forces leggifnz to read the file again. A broken
        // file must then yield the default settings.
        val cache = Impostazioni::class.java.getDeclaredField("glocache").apply { isAccessible = true }
        val scritte = DatiImpostazioni(consensoCookieAutomatico = false, profili = mutableListOf(Profilo("lavoro", "Lavoro", 0xFF112233)), listeFiltroSelezionate = mutableListOf(), sitoRipiegoListeFiltro = "http://ripiego.example")
        Impostazioni.scrivifnz(contestotest, scritte)
        cache.set(Impostazioni, null)
        assertEquals(scritte, Impostazioni.leggifnz(contestotest))
        filecfg.writeText("{rotto")
        cache.set(Impostazioni, null)
        assertEquals(DatiImpostazioni(), Impostazioni.leggifnz(contestotest))
    }
}
