package it.dortalin.browser

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Punto di ingresso dell'applicazione: apre direttamente la schermata
 * del browser.
 */

class MainActivity : ComponentActivity() {

    /**
     * Struttura dei filtri, caricata in background all'avvio; resta null
     * finche' il caricamento non e' terminato.
     */
    @Volatile
    private var glostrutturafiltri: StrutturaFiltri? = null

    /**
     * WebView create per ciascuna scheda, indicizzate per scheda;
     * vengono distrutte tutte alla chiusura dell'Activity.
     */
    private val glowebviewpertab = mutableMapOf<String, WebView>()

    /**
     * Avvia in background (Dispatchers.IO) l'aggiornamento delle liste di
     * filtri pubbliche scadute e il caricamento di 'glostrutturafiltri',
     * poi mostra la schermata del browser con il tema scuro.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GestoreSchede.isolamentosupportatofnz()

        // This runs on Dispatchers.IO while the UI is already shown, so the screen can start
        // before the filter structure exists.
        lifecycleScope.launch(Dispatchers.IO) {
            GestoreFiltriPubblici.verificaEAggiornaSeScadutofnz(applicationContext)
            glostrutturafiltri = GestoreFiltri.caricastrutturafnz(applicationContext)
        }

        setContent {
            // The structure is passed as a lambda, not a value, so every read sees the current
            // field: null until the background load finishes, then the loaded structure.
            MaterialTheme(colorScheme = temaScuroDortaLin()) { SchermataBrowser(this, glowebviewpertab) {glostrutturafiltri} }
        }
    }

    /**
     * Rilegge e riscrive le schede salvate, poi distrugge tutte le WebView.
     */
    override fun onDestroy() {
        val datischede = GestoreSchede.leggischedefnz(this)
        GestoreSchede.scrivischedefnz(this, datischede)

        // WebViews are destroyed before super.onDestroy, and every tab's WebView in the map is
        // released.
        glowebviewpertab.values.forEach { it.destroy() }
        super.onDestroy()
    }
}
