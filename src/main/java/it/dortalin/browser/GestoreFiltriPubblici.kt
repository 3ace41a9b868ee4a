package it.dortalin.browser

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// gestisce le liste di filtraggio pubbliche: scaricate ogni 24 ore e tenute
// in cache locale per il merge nei filtri. un sito di ripiego configurabile
// e 3 tentativi con pausa crescente riducono il rischio di restare senza
// lista per colpa del singolo host.
internal object GestoreFiltriPubblici {

    internal val listeNote: List<ListaFiltroNota> = listOf(
        ListaFiltroNota(
            "easylist",
            "EasyList (pubblicita' generali)",
            "https://easylist.to/easylist/easylist.txt"
        ),
        ListaFiltroNota(
            "easyprivacy",
            "EasyPrivacy (tracciamento)",
            "https://easylist.to/easylist/easyprivacy.txt"
        ),
        ListaFiltroNota(
            "adguardbase",
            "AdGuard Base",
            "https://filters.adtidy.org/extension/chromium/filters/2.txt"
        ),
        ListaFiltroNota(
            "fanboycookie",
            "Fanboy Cookie Notice (banner cookie)",
            "https://secure.fanboy.co.nz/fanboy-cookiemonster.txt"
        )
    )

    private const val timeoutmillisecondidefault = 15000
    private const val intervalloaggiornamentomillisecondi: Long = 24L * 60L * 60L * 1000L
    /**
     * Lists shorter than 1024 bytes count as missing or broken. This applies to both fresh
     * downloads and files already in the cache.
     */
    private const val dimensioneminimaplausibile = 1024
    private const val tentativimassimi = 3

    private fun cartellacachefnz(contesto: Context): File {
        val dir = File(contesto.filesDir, "filtri")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun percorsocachefnz(contesto: Context, id: String): File {
        return File(cartellacachefnz(contesto), id + ".txt")
    }

    internal fun listaInCachefnz(contesto: Context, id: String): Boolean {
        val f = percorsocachefnz(contesto, id)
        // A cached file below the minimum size counts as absent, so the selected list is
        // downloaded again even before the 24 hours have passed.
        return f.exists() && f.length() >= dimensioneminimaplausibile
    }

    /**
     * The official URL always comes first. The fallback site is tried only after it and is built
     * as "<site>/<id>.txt", with any trailing slashes removed from the site so the path never gets
     * a double slash.
     */
    private fun fontifnz(contesto: Context, lista: ListaFiltroNota): List<String> {
        val fonti = mutableListOf(lista.urlUfficiale)
        val ripiego = Impostazioni.leggifnz(contesto).sitoRipiegoListeFiltro
        if (ripiego.isNotBlank()) {
            fonti.add(ripiego.trimEnd('/') + "/" + lista.id + ".txt")
        }
        return fonti
    }

    private fun scaricacontenutofnz(url: String): String? {
        // The pause grows with each try, 1.5 s after the first and 3 s after the second. There is
        // no pause after the last try. It sleeps the calling thread, so this must not run on the
        // UI thread.
        for (tentativo in 1..tentativimassimi) {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = timeoutmillisecondidefault
                conn.readTimeout = timeoutmillisecondidefault
                conn.requestMethod = "GET"
                // 404: file assente su quella fonte, inutile riprovare;
                // si passa alla fonte successiva.
                if (conn.responseCode == 404) {
                    conn.disconnect()
                    return null
                }
                val codice = conn.responseCode
                if (codice !in 200..299) {
                    conn.disconnect()
                    if (tentativo < tentativimassimi) {
                        Thread.sleep(1500L * tentativo)
                        continue
                    }
                    return null
                }
                val testo = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                conn.disconnect()
                // The size check uses the UTF-8 byte count, not the character count, to match the
                // byte threshold.
                if (testo.isNotBlank() &&
                    testo.toByteArray(Charsets.UTF_8).size >= dimensioneminimaplausibile
                ) {
                    return testo
                }
                // lista vuota o troppo corta: la fonte e' scartata senza riprovare
                return null
            } catch (e: Exception) {
                if (tentativo < tentativimassimi) {
                    Thread.sleep(1500L * tentativo)
                }
            }
        }
        return null
    }

    // scarica e salva in cache locale. true se ha avuto successo su almeno
    // una fonte, false se tutte le fonti hanno fallito (la lista vecchia,
    // se esiste, resta in cache).
    internal fun scaricaEAggiornaListafnz(contesto: Context, lista: ListaFiltroNota): Boolean {
        for (fonte in fontifnz(contesto, lista)) {
            val testo = scaricacontenutofnz(fonte)
            if (testo != null) {
                // The old file is overwritten only after a valid download. A failure on every
                // source leaves the previous file in place.
                percorsocachefnz(contesto, lista.id).writeText(testo)
                return true
            }
        }
        return false
    }

    // scarica tutte le liste selezionate e restituisce quante sono andate
    // a buon fine.
    internal fun aggiornaListeSelezionatefnz(contesto: Context, idselezionati: List<String>): Int {
        var successi = 0
        for (id in idselezionati) {
            // Ids that do not match a known list are skipped and are not counted as failures.
            val lista = listeNote.firstOrNull { it.id == id } ?: continue
            if (scaricaEAggiornaListafnz(contesto, lista)) successi++
        }
        return successi
    }

    // concatena il contenuto delle sole liste selezionate e gia' in cache,
    // usato da GestoreFiltri.caricastrutturafnz.
    @Throws(IOException::class)
    internal fun testoMergeListeSelezionatefnz(contesto: Context, idselezionati: List<String>): String {
        val sb = StringBuilder()
        for (id in idselezionati) {
            val f = percorsocachefnz(contesto, id)
            // No size check is made here, so any existing cache file is merged even if it is
            // shorter than the minimum.
            if (f.exists()) {
                sb.append(f.readText()).append("\n")
            }
        }
        return sb.toString()
    }

    // controlla la scadenza e aggiorna in automatico le liste selezionate
    // se sono passate 24 ore dall'ultimo aggiornamento.
    internal fun verificaEAggiornaSeScadutofnz(contesto: Context) {
        val impostazioni = Impostazioni.leggifnz(contesto)
        // With a timestamp of 0, the difference exceeds 24 hours and every selected list is
        // downloaded.
        val scaduto = (System.currentTimeMillis() - impostazioni.ultimoAggiornamentoListeFiltro) > intervalloaggiornamentomillisecondi
        val idadascaricare = if (scaduto) {
            impostazioni.listeFiltroSelezionate
        } else {
            // anche se la scadenza temporale non e' ancora raggiunta, una lista
            // selezionata potrebbe mancare dalla cache: si scarica comunque,
            // senza attendere la scadenza.
            impostazioni.listeFiltroSelezionate.filter { !listaInCachefnz(contesto, it) }
        }
        if (idadascaricare.isEmpty()) return
        aggiornaListeSelezionatefnz(contesto, idadascaricare)
        // Only a full refresh advances the timestamp, even if some downloads failed. Failed lists
        // are retried early only when their cache file is missing or too short.
        if (scaduto) impostazioni.ultimoAggiornamentoListeFiltro = System.currentTimeMillis()
        Impostazioni.scrivifnz(contesto, impostazioni)
        // invalida la cache del motore di filtri: la struttura verra' ricostruita
        // leggendo i file aggiornati da disco.
        GestoreFiltri.invalidacachefnz()
    }
}
