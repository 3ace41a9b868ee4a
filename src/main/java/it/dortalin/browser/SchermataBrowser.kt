/*
 * Composes the browser screen: the tab list, the current tab id and the settings live in
 * remembered Compose state, and every tab change goes through the local helpers, which write the
 * list to disk and stamp glotimestampschede. webviewfnz creates one WebView per tab id on first
 * use and keeps it in the shared webviewpertab map. ClientDortaLin and a chrome client on each
 * WebView feed URL and title changes back into that tab state. Two LaunchedEffect loops run beside
 * the UI: one shows received bytes each second, the other periodically swaps tabs with Sync when
 * the remote copy is newer. ClientDortaLin classifies each request with tiporisorsafnz, answers
 * blocked ones with an empty body and injects hiding CSS once a page finishes.
 */
package it.dortalin.browser

import android.content.Context
import android.graphics.Bitmap
import android.net.TrafficStats
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Schermata del browser: barra del titolo con nome, versione e velocita' attuale, menu, barra
 * degli indirizzi, schede e la WebView della scheda attuale. Le WebView stanno in 'webviewpertab'
 * (per id di scheda), che l'Activity distrugge alla chiusura; 'struttura' da' null finche' i
 * filtri sono in caricamento.
 */
@Composable
fun SchermataBrowser(contesto: Context, webviewpertab: MutableMap<String, WebView>, struttura: () -> StrutturaFiltri?) {
    // Read once when the composable enters composition; the settings dialog below saves it and
    // assigns a copy back to this state.
    var impostazioni by remember { mutableStateOf(Impostazioni.leggifnz(contesto)) }
    val schede = remember {
        GestoreSchede.leggischedefnz(contesto).ifEmpty {
            mutableListOf(GestoreSchede.nuovaschedafnz(impostazioni.profiloPredefinitoId)).also { GestoreSchede.scrivischedefnz(contesto, it) }
        }.toMutableStateList()
    }
    // Momento dell'ultima modifica locale delle schede, confrontato con quello dei dati sincronizzati.
    var glotimestampschede by remember { mutableLongStateOf(GestoreSchede.percorsofilefnz(contesto).lastModified()) }
    var idattuale by remember { mutableStateOf(schede.first().id) }
    var menuaperto by remember { mutableStateOf(false) }
    var sceltaprofilo by remember { mutableStateOf(false) }
    var mostraimpostazioni by remember { mutableStateOf(false) }
    var mostrafiltro by remember { mutableStateOf(false) }
    var testovelocita by remember { mutableStateOf("") }
    var statotest by remember { mutableStateOf<StatoTest?>(null) }
    var risultatotest by remember { mutableStateOf("") }
    val glotestvelocita = remember { TestVelocita() }
    var account by remember { mutableStateOf(Sync.accountattualefnz(contesto)) }
    val accesso = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { account = Sync.accountattualefnz(contesto) }
    val scopo = rememberCoroutineScope()

    // Writes a copy of the current list and stamps the local time, which sincronizzaschedefnz
    // compares with the remote timestamp to decide which side wins.
    fun salvaschedefnz() {
        GestoreSchede.scrivischedefnz(contesto, schede.toMutableList())
        glotimestampschede = System.currentTimeMillis()
    }

    // An unknown id (a tab already closed) is ignored, and a result equal to the current tab skips
    // the write. Repeated callbacks carrying the same URL or title therefore neither rewrite the
    // file nor move the timestamp forward.
    fun aggiornaschedafnz(id: String, modificafnz: (Scheda) -> Scheda) {
        val indice = schede.indexOfFirst { it.id == id }
        if (indice < 0) return
        val modificata = modificafnz(schede[indice])
        if (modificata == schede[indice]) return
        schede[indice] = modificata
        salvaschedefnz()
    }

    fun aprischedafnz(profiloId: String) {
        val scheda = GestoreSchede.nuovaschedafnz(profiloId)
        schede.add(scheda)
        idattuale = scheda.id
        salvaschedefnz()
    }

    // The index is taken before removal so selection can move to the tab that slides into that
    // place. Closing index 2 of three tabs leaves two, and minOf(2, 1) selects the new last one.
    // Closing the only tab adds a fresh default tab, so the list never becomes empty. The tab's
    // WebView is also destroyed and dropped from the map.
    fun chiudischedafnz(scheda: Scheda) {
        val indice = schede.indexOf(scheda)
        schede.remove(scheda)
        webviewpertab.remove(scheda.id)?.destroy()
        if (schede.isEmpty()) schede.add(GestoreSchede.nuovaschedafnz(impostazioni.profiloPredefinitoId))
        if (idattuale == scheda.id) idattuale = schede[minOf(indice, schede.size - 1)].id
        salvaschedefnz()
    }

    // getOrPut gives each tab id a single WebView reused across recompositions, so the setup below
    // runs only at creation. That is why dark-mode changes are pushed separately after the
    // settings dialog. The callbacks capture scheda.id rather than the tab object, so they update
    // whichever entry holds that id when they fire.
    fun webviewfnz(scheda: Scheda): WebView = webviewpertab.getOrPut(scheda.id) {
        WebView(contesto).apply {
            // Il profilo va messo prima di ogni altro uso della WebView.
            GestoreSchede.applicaprofilofnz(this, scheda.profiloId)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            paginescurefnz(this, impostazioni.modalitaScuraPagine)
            // Both onPageStarted and onPageFinished report the URL through this lambda, so the
            // saved tab follows redirects and in-page navigation.
            webViewClient = ClientDortaLin(contesto, struttura) { url -> aggiornaschedafnz(scheda.id) { it.copy(url = url) } }
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView, title: String?) {
                    aggiornaschedafnz(scheda.id) { it.copy(titolo = title.orEmpty()) }
                }
            }
            setDownloadListener { url, useragent, disposizionecontenuto, tipomime, _ ->
                DelegaDownload.gestiscidownloadfnz(contesto, url, useragent, tipomime, disposizionecontenuto)
            }
            // A tab with an empty URL gets a blank WebView and loads nothing.
            if (scheda.url.isNotEmpty()) loadUrl(scheda.url)
        }
    }

    fun avviatestfnz() {
        // gloprogressotest non e' null mentre un test e' in corso: non se ne avvia un secondo.
        if (glotestvelocita.gloprogressotest != null) return
        risultatotest = ""
        scopo.launch {
            // The download runs on the IO dispatcher; progress updates reach the UI through
            // statotest while it runs.
            val bitalsecondo = withContext(Dispatchers.IO) { glotestvelocita.eseguifnz { statotest = it } }
            // The measured value is in bits per second and is divided by 8 before formatting. For
            // example, 80,000,000 bit/s is shown as 10,000,000 bytes per second.
            risultatotest = "Download: " + Misuratore().formatavelocitafnz(bitalsecondo / 8)
        }
    }

    // Le schede sincronizzate sostituiscono quelle locali solo se sono piu' recenti.
    suspend fun sincronizzaschedefnz() {
        // The payload carries the local tabs together with the time of their last local change.
        val locali = JSONObject().put("schede", GestoreSchede.schedeinjsonfnz(schede)).put("timestamp", glotimestampschede)
        // A null reply from Sync ends the round and leaves the local tabs untouched.
        val remoti = withContext(Dispatchers.IO) { Sync.sincronizzafnz(contesto, locali) } ?: return
        val timestampremoto = remoti.optLong("timestamp", 0L)
        // Equal timestamps keep the local tabs: with remote 1000 and local 1000 nothing is
        // replaced.
        if (timestampremoto <= glotimestampschede) return
        val nuove = mutableListOf<Scheda>()
        // Parse errors are swallowed; if no tab was added, the next line abandons the round.
        try { GestoreSchede.schededajsonfnz(remoti.getJSONArray("schede"), nuove) } catch (e: Exception) {}
        if (nuove.isEmpty()) return
        // Every WebView is destroyed because the remote list may drop or reuse tab ids; webviewfnz
        // recreates them on demand for the tabs that are shown.
        webviewpertab.values.forEach { it.destroy() }
        webviewpertab.clear()
        schede.clear()
        schede.addAll(nuove)
        // The current tab stays selected only if its id is present in the remote list.
        if (nuove.none { it.id == idattuale }) idattuale = nuove.first().id
        GestoreSchede.scrivischedefnz(contesto, nuove)
        // The remote timestamp is stored instead of the current time, so the next round compares
        // against the copy just adopted.
        glotimestampschede = timestampremoto
    }

    // Velocita' attuale e dati ricevuti dall'app dall'avvio, campionati circa ogni secondo.
    LaunchedEffect(Unit) {
        val misuratore = Misuratore()
        val uid = Process.myUid()
        // Baseline for the second figure in the title bar, the total received since this effect
        // started.
        val byteiniziali = TrafficStats.getUidRxBytes(uid)
        while (true) {
            val byteattuali = TrafficStats.getUidRxBytes(uid)
            // Elapsed realtime is a monotonic clock, so changes to the wall clock do not distort
            // the sample.
            val velocita = misuratore.campionafnz(byteattuali, SystemClock.elapsedRealtime())
            testovelocita = "${misuratore.formatavelocitafnz(velocita)} · ${misuratore.formatadimensionefnz(byteattuali - byteiniziali)}"
            delay(1000)
        }
    }

    // Keyed on the sync switch and the account: when either changes, the running loop is cancelled
    // and this block restarts. It does nothing while sync is off or nobody is signed in. The first
    // round runs at once, then waits the interval; an interval of 15 minutes gives 900,000 ms.
    LaunchedEffect(impostazioni.sincronizzazioneAttiva, account) {
        if (!impostazioni.sincronizzazioneAttiva || account == null) return@LaunchedEffect
        while (true) {
            sincronizzaschedefnz()
            delay(Sync.glointervallosincronizzazioneminuti * 60_000L)
        }
    }

    // If idattuale no longer matches any tab, the first tab is shown instead.
    val attuale = schede.firstOrNull { it.id == idattuale } ?: schede.first()
    // Keyed on tab id and URL, so switching tabs or any URL change resets the field and discards
    // text typed but not yet loaded.
    var testoindirizzo by remember(attuale.id, attuale.url) { mutableStateOf(attuale.url) }

    fun caricafnz() {
        val testo = testoindirizzo.trim()
        if (testo.isEmpty()) return
        val url = if ("://" in testo) testo else "https://$testo"
        aggiornaschedafnz(attuale.id) { it.copy(url = url) }
        webviewfnz(attuale).loadUrl(url)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Column {
        Row(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.glo_titlebar)).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${Identita.leggiNomeAppfnz(contesto)} ${Identita.leggiVersioneAppfnz(contesto)}", modifier = Modifier.weight(1f))
            Text(testovelocita, color = colorResource(R.color.glo_accento_info), style = MaterialTheme.typography.labelMedium)
            Box {
                IconButton(onClick = { menuaperto = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "Menu") }
                DropdownMenu(expanded = menuaperto, onDismissRequest = { menuaperto = false }) {
                    DropdownMenuItem(text = { Text("Impostazioni") }, onClick = { menuaperto = false; mostraimpostazioni = true })
                    DropdownMenuItem(text = { Text("Filtro personalizzato") }, onClick = { menuaperto = false; mostrafiltro = true })
                    DropdownMenuItem(text = { Text("Test velocita'") }, onClick = { menuaperto = false; avviatestfnz() })
                    if (impostazioni.sincronizzazioneAttiva) {
                        DropdownMenuItem(text = { Text(account?.email?.let { "Account: $it" } ?: "Accedi con Google") }, onClick = {
                            menuaperto = false
                            accesso.launch(Sync.clienteaccessofnz(contesto).signInIntent)
                        })
                    }
                }
            }
        }
        // The progress line appears only while statotest is non-null; the result text is appended
        // once the download finishes.
        statotest?.let { stato ->
            val eta = stato.etaSecondi?.let { " ($it s)" }.orEmpty()
            Text("Test velocita': ${stato.percentuale}% ${stato.faseTesto}$eta $risultatotest", color = colorResource(R.color.glo_warning), modifier = Modifier.padding(horizontal = 12.dp))
        }
        Row(modifier = Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = testoindirizzo, onValueChange = { testoindirizzo = it }, modifier = Modifier.weight(1f), singleLine = true,
                placeholder = { Text("Indirizzo") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go), keyboardActions = KeyboardActions(onGo = { caricafnz() })
            )
            TextButton(onClick = { caricafnz() }) { Text("Vai") }
        }
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            for (scheda in schede) {
                // The tab label takes its profile's colour; a tab whose profile is not found falls
                // back to a fixed ARGB value.
                val colore = impostazioni.profili.firstOrNull { it.id == scheda.profiloId }?.colore ?: 0xFF64C8FF
                val sfondo = colorResource(if (scheda.id == attuale.id) R.color.glo_bottone_neutro else R.color.glo_area_scura)
                Row(modifier = Modifier.background(sfondo).clickable { idattuale = scheda.id }.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to the URL, then to "Nuova scheda" when both title and URL are
                    // empty.
                    val titolo = scheda.titolo.ifEmpty { scheda.url }.ifEmpty { "Nuova scheda" }
                    Text(titolo, color = Color(colore), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 140.dp))
                    IconButton(onClick = { chiudischedafnz(scheda) }) { Icon(Icons.Filled.Close, contentDescription = "Chiudi $titolo") }
                }
            }
            // With "chiedisempre" the profile dialog opens; any other value opens a tab with the
            // default profile straight away.
            TextButton(onClick = {
                if (impostazioni.comportamentoNuovaScheda == "chiedisempre") sceltaprofilo = true
                else aprischedafnz(impostazioni.profiloPredefinitoId)
            }) { Text("+") }
        }
        val webview = webviewfnz(attuale)
        // An AndroidView factory runs once per key, so keying on the WebView builds a new host
        // when the current tab changes. The factory detaches the view from its previous parent
        // first, since a View can have only one parent.
        key(webview) {
            AndroidView(factory = { (webview.parent as? ViewGroup)?.removeView(webview); webview }, modifier = Modifier.fillMaxSize())
        }
    } }

    // The confirm button only cancels; a tab is opened solely by picking one of the profile
    // buttons.
    if (sceltaprofilo) {
        AlertDialog(
            onDismissRequest = { sceltaprofilo = false },
            confirmButton = { TextButton(onClick = { sceltaprofilo = false }) { Text("Annulla") } },
            title = { Text("Profilo della nuova scheda") },
            text = {
                Column {
                    for (profilo in impostazioni.profili) {
                        TextButton(onClick = { sceltaprofilo = false; aprischedafnz(profilo.id) }) { Text(profilo.nome, color = Color(profilo.colore)) }
                    }
                }
            }
        )
    }

    if (mostraimpostazioni) {
        // On close the settings are written and the filter cache is invalidated. Dark mode is
        // pushed to every live WebView, since webviewfnz applies it only at creation.
        SchermataImpostazioni(contesto, impostazioni) {
            Impostazioni.scrivifnz(contesto, impostazioni)
            // Liste scelte o sito di ripiego cambiati: i filtri si ricostruiscono al prossimo caricamento.
            GestoreFiltri.invalidacachefnz()
            webviewpertab.values.forEach { paginescurefnz(it, impostazioni.modalitaScuraPagine) }
            impostazioni = impostazioni.copy()
            mostraimpostazioni = false
        }
    }

    if (mostrafiltro) {
        // Remembered inside the if block, so the text starts empty each time the dialog opens.
        var riga by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { mostrafiltro = false },
            confirmButton = {
                TextButton(onClick = {
                    if (riga.isNotBlank()) GestoreFiltri.aggiungifiltropersonalizzatofnz(contesto, riga)
                    mostrafiltro = false
                }) { Text("Aggiungi") }
            },
            dismissButton = { TextButton(onClick = { mostrafiltro = false }) { Text("Annulla") } },
            title = { Text("Filtro personalizzato") },
            text = { OutlinedTextField(value = riga, onValueChange = { riga = it }, singleLine = true, label = { Text("Riga di filtro (sintassi EasyList)") }) }
        )
    }
}

// Scurisce le pagine con l'algorithmic darkening: dalle API 33 e' nelle WebSettings del framework,
// prima c'e' tramite androidx.webkit dove la WebView lo ha.
private fun paginescurefnz(webview: WebView, attiva: Boolean) {
    if (Build.VERSION.SDK_INT >= 33) {
        webview.settings.isAlgorithmicDarkeningAllowed = attiva
    } else if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
        WebSettingsCompat.setAlgorithmicDarkeningAllowed(webview.settings, attiva)
    }
}

// Tipo di risorsa delle regole di MotoreFiltri, per quanto la richiesta lo dice; null se non si sa.
private val glotipiperestensione = mapOf(
    "js" to "script", "css" to "stylesheet", "png" to "image", "jpg" to "image", "jpeg" to "image", "gif" to "image",
    "webp" to "image", "svg" to "image", "ico" to "image", "woff" to "font", "woff2" to "font", "ttf" to "font",
    "otf" to "font", "mp4" to "media", "webm" to "media", "mp3" to "media", "ogg" to "media"
)

private fun tiporisorsafnz(richiesta: WebResourceRequest): String? {
    val accetta = richiesta.requestHeaders["Accept"].orEmpty()
    return when {
        richiesta.isForMainFrame -> "main_frame"
        richiesta.requestHeaders["X-Requested-With"] == "XMLHttpRequest" -> "xmlhttprequest"
        accetta.startsWith("text/html") -> "sub_frame"
        accetta.startsWith("text/css") -> "stylesheet"
        accetta.startsWith("image/") -> "image"
        else -> glotipiperestensione[richiesta.url.lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()]
    }
}

/**
 * Client delle WebView delle schede: blocca le richieste secondo i filtri, nasconde i selettori
 * cosmetici, inietta il gestore del consenso e passa i link social all'app esterna.
 */
private class ClientDortaLin(
    private val contesto: Context,
    private val struttura: () -> StrutturaFiltri?,
    private val onUrlfnz: (String) -> Unit
) : WebViewClient() {

    // Host della pagina della scheda, letto anche dal thread di rete.
    @Volatile
    private var glohostpagina = ""

    // null mentre i filtri sono in caricamento; poi la struttura di GestoreFiltri, che dopo
    // invalidacachefnz (liste aggiornate, righe personalizzate) si ricostruisce.
    private fun strutturafnz(): StrutturaFiltri? = struttura()?.let { GestoreFiltri.caricastrutturafnz(contesto) }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Kept so subresource requests of this page are matched against the page host.
        glohostpagina = Uri.parse(url).host.orEmpty()
        onUrlfnz(url)
    }

    /**
     * Returning null lets the WebView fetch normally, including while filters are still loading. A
     * main-frame request uses its own host because glohostpagina may still hold the previous page.
     * Blocked requests get an empty text/plain body instead of going to the network.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val filtri = strutturafnz() ?: return null
        val hostpagina = if (request.isForMainFrame) request.url.host.orEmpty() else glohostpagina
        if (!MotoreFiltri.richiestabloccatafnz(filtri, request.url.toString(), hostpagina, tiporisorsafnz(request))) return null
        return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // Returns true, so the WebView does not load the link, only when it is a social link and
        // the hand-off succeeded; otherwise the WebView loads it itself.
        return DelegaScaricaSocial.elinksocialefnz(url) && DelegaScaricaSocial.delegaselinkfnz(contesto, url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        onUrlfnz(url)
        GestoreConsenso.iniettafnz(contesto, view)
        val selettori = strutturafnz()?.let { MotoreFiltri.selettoriperdominiofnz(it, Uri.parse(url).host.orEmpty()) }.orEmpty()
        if (selettori.isNotEmpty()) {
            // Una regola per selettore, cosi' un selettore che il browser non capisce non annulla gli altri.
            val css = JSONObject.quote(selettori.joinToString("\n") { "$it{display:none !important}" })
            view.evaluateJavascript("(function(){var s=document.createElement('style');s.textContent=$css;document.documentElement.appendChild(s);})();", null)
        }
    }
}
